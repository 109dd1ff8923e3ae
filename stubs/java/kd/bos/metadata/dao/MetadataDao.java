// Stand-in for the host platform's MetadataDao: metadata ids and runtime metadata read from the
// JSON metadata (a form's metadata id is its number here).
package kd.bos.metadata.dao;

import kd.bos.host.FormMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return FormMeta.get(number).getNumber();
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(FormMeta.get(id).getEntityNumber());
    }
}

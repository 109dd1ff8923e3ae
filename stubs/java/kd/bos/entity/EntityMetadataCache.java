// Stand-in for the host platform's EntityMetadataCache: entity types read from the JSON metadata.
package kd.bos.entity;

import kd.bos.host.FormMeta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return FormMeta.get(entityNumber).getEntityType();
    }
}

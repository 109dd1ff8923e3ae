// Stand-in for the planning app's BillFieldEntityHelper: the full caption of a field path of an
// entity, from the captions of its metadata (a field without one shows its key).
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.StringJoiner;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.FormMeta;

public class BillFieldEntityHelper {
    /**
     * The captions of the path's steps joined by "." ("billentry.material.name" on a sales order:
     * entry caption, material caption, the material's name caption).
     */
    public static String buildPropFullCaption(MainEntityType type, String fieldKey) {
        StringJoiner caption = new StringJoiner(".");
        FormMeta meta = FormMeta.get(type.getName());
        DynamicObjectType current = type;
        for (String seg : fieldKey.trim().split("\\.")) {
            String text = meta.getCaption(seg);
            caption.add(text == null ? seg : text);
            DynamicProperty p = current == null ? null : current.findProperty(seg);
            if (p instanceof EntryProp) {
                current = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            } else if (p instanceof BasedataProp) {
                current = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                meta = FormMeta.get(current.getName());
            } else {
                current = null;
            }
        }
        return caption.toString();
    }
}

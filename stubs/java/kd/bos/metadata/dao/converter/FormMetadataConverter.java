// Stand-in for the host platform's FormMetadataConverter: turns designer metadata in map form
// ({items: [{key, type, items: [keys]}]}) into FormMetadata.
package kd.bos.metadata.dao.converter;

import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadataConverter {
    @SuppressWarnings("unchecked")
    public AbstractMetadata convertTo(Map<String, Object> designerMetadata) {
        FormMetadata form = new FormMetadata();
        for (Map<String, Object> item : (List<Map<String, Object>>) designerMetadata.get("items")) {
            if ("EntryFieldGroupAp".equals(item.get("type"))) {
                EntryFieldGroupAp group = new EntryFieldGroupAp();
                group.setKey((String) item.get("key"));
                for (String key : (List<String>) item.get("items")) {
                    group.getItems().add(control(key));
                }
                form.getItems().add(group);
            } else {
                form.getItems().add(control((String) item.get("key")));
            }
        }
        return form;
    }

    /**
     * Every item except an entry field group becomes a bare FieldAp with only its key set,
     * whatever its type; the platform's converter builds each control from its own type.
     */
    private static ControlAp<?> control(String key) {
        FieldAp field = new FieldAp();
        field.setKey(key);
        return field;
    }
}

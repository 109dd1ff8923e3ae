// Stand-in for the planning app's OpenBillFieldUtil: a field picker over the fields of the bill
// held in a basedata field of the form (an entity object, bos_entityobject, named by its number).
// The picker (dynamic form msplan_billfieldlist) gets the fields it offers in its custom parameter
// "fields" ({key, caption}; entry fields as "entry.field") and returns the picked keys, comma-separated.
package kd.mpscmm.msplan.formplugin.gantt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

public class OpenBillFieldUtil {
    public static final String PICKER = "msplan_billfieldlist";

    /**
     * Opens the picker over the bill in billFieldKey (nothing opens without one): its header fields,
     * and its entry fields unless onlyHead is "true"; one field or, with multiSelect, several.
     */
    public static void openBillFieldList(String entryKey, String billFieldKey, String onlyHead, IFormView view,
                                         CloseCallBack callBack, Boolean multiSelect) {
        MainEntityType type = billType(view.getModel(), billFieldKey);
        if (type == null) {
            return;
        }
        List<Map<String, Object>> fields = new ArrayList<>();
        addFields(type, type, "", !"true".equals(onlyHead), fields);
        FormShowParameter picker = new FormShowParameter();
        picker.setFormId(PICKER);
        picker.getOpenStyle().setShowType(ShowType.Modal);
        picker.setCustomParam("entityNumber", type.getName());
        picker.setCustomParam("fields", fields);
        picker.setCustomParam("multiSelect", Boolean.TRUE.equals(multiSelect));
        picker.setCloseCallBack(callBack);
        view.showForm(picker);
    }

    private static void addFields(MainEntityType type, DynamicObjectType rowType, String prefix, boolean withEntries,
                                  List<Map<String, Object>> fields) {
        for (IDataEntityProperty p : rowType.getProperties()) {
            String name = p.getName();
            if (p instanceof EntryProp) {
                if (withEntries) {
                    addFields(type, ((EntryProp) p).getDynamicCollectionItemPropertyType(), prefix + name + ".", true, fields);
                }
            } else if (!"id".equals(name) && !"seq".equals(name)) {
                Map<String, Object> field = new HashMap<>();
                field.put("key", prefix + name);
                field.put("caption", BillFieldEntityHelper.buildPropFullCaption(type, prefix + name));
                fields.add(field);
            }
        }
    }

    /** Writes the picked fields into the entry's current row: their captions, then their keys. */
    public static void setFieldProp(String returnData, String captionKey, String propKey, String entryKey,
                                    IDataModel model, String billFieldKey) {
        MainEntityType type = billType(model, billFieldKey);
        if (type == null) {
            return;
        }
        StringJoiner captions = new StringJoiner(",");
        for (String key : returnData.split(",")) {
            captions.add(BillFieldEntityHelper.buildPropFullCaption(type, key));
        }
        int row = model.getEntryCurrentRowIndex(entryKey);
        model.setValue(captionKey, captions.toString(), row);
        model.setValue(propKey, returnData, row);
    }

    private static MainEntityType billType(IDataModel model, String billFieldKey) {
        DynamicObject bill = (DynamicObject) model.getValue(billFieldKey);
        return bill == null ? null : MetadataServiceHelper.getDataEntityType(bill.getString("number"));
    }
}

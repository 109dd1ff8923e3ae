// Stand-in for the manufacturing master data app's DynamicObjDataUtil: header values of a data model.
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class DynamicObjDataUtil {
    public static Object getDataModelData(IDataModel model, String key) {
        return model.getValue(key);
    }

    /** The field's basedata row; null when empty or not a basedata value. */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The field's value as text; "" when empty. */
    public static String getDataModelStringData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value == null ? "" : value.toString();
    }
}

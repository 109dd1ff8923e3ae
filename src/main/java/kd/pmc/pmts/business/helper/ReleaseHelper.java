/*
 * Lookups the release bills make when their project changes: the manufacturer recorded on the
 * project's engine type and on its equipment model.
 */
package kd.pmc.pmts.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReleaseHelper {
    private static final String MANUFACTURER = "manufacturer";

    private ReleaseHelper() {
    }

    /** The manufacturer of the engine type (mpdm_enginetype); null when there is none. */
    public static Object queryEngineManufacturer(Object engineTypePk) {
        return queryManufacturer("mpdm_enginetype", engineTypePk);
    }

    /** The manufacturer of the equipment model (mpdm_equipmodel); null when there is none. */
    public static Object queryModelManufacturer(Object equipModelPk) {
        return queryManufacturer("mpdm_equipmodel", equipModelPk);
    }

    private static Object queryManufacturer(String entity, Object pk) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, MANUFACTURER, new QFilter("id", QCP.equals, pk).toArray());
        return row == null ? null : row.get(MANUFACTURER);
    }
}

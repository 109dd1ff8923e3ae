// Stand-in for the manufacturing master data's system parameters: the switch that makes WBS, task
// and shipping org mandatory on material requirements (mpdm_manusysparam `wtomustinput`).
package kd.bd.mpdm.common.manusys;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ManuSysParamUtils {
    public static boolean isWtoMustInputEnabled() {
        return !Store.get().find("mpdm_manusysparam", new QFilter("wtomustinput", "=", true).toArray()).isEmpty();
    }
}

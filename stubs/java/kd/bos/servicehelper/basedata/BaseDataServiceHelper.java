// Stand-in for the host platform's BaseDataServiceHelper: base-data control, where a base data
// record may be used by the organisations that created it (createorg). The boolean of the list
// overload is not used.
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean flag) {
        return new QFilter("createorg", "in", orgIds);
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return getBaseDataFilter(entityNumber, Collections.singletonList(orgId), true);
    }
}

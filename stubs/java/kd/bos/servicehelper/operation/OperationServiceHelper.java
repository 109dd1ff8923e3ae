// Stand-in for the host platform's OperationServiceHelper: runs an operation on data rows outside
// a form: save stores them; a status operation on stored bills (submit A→B, audit B→C, unsubmit
// B→A, unaudit C→A) fails for a row in another status with a message.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        return executeOperate(operationKey, entityNumber, dataEntities, null);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        // Only the save key does anything here, and the option is ignored; any other key stores
        // nothing yet reports success, while the platform's executeOperate runs the named
        // operation of the entity.
        if ("save".equals(operationKey)) {
            for (Object pk : Store.get().save(dataEntities)) {
                result.getSuccessPkIds().add(pk);
            }
        }
        result.setSuccess(true);
        return result;
    }

    /**
     * Only submit, audit, unsubmit and unaudit are known here, and each just checks and flips
     * billstatus; the platform runs the entity's configured operation, with its validations, for
     * any operation key.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        String[] fromTo = "submit".equals(operationKey) ? new String[] {"A", "B"}
                : "audit".equals(operationKey) ? new String[] {"B", "C"}
                : "unsubmit".equals(operationKey) ? new String[] {"B", "A"}
                : "unaudit".equals(operationKey) ? new String[] {"C", "A"} : null;
        if (fromTo == null) {
            throw new IllegalArgumentException("Unsupported operation " + operationKey);
        }
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            DynamicObject row = Store.get().load(entityNumber, id);
            if (row == null || !fromTo[0].equals(row.getString("billstatus"))) {
                result.getAllErrorInfo().add(new OperateErrorInfo(id,
                        (row == null ? id : row.getString("billno")) + ": not in status " + fromTo[0] + ", " + operationKey + " refused."));
                continue;
            }
            row.set("billstatus", fromTo[1]);
            Store.get().save(new DynamicObject[] {row});
            result.getSuccessPkIds().add(id);
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }
}

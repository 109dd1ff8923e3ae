// Stand-in for the host platform's OperationServiceHelper: runs an entity operation on data rows
// outside a form; save stores them.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        return executeOperate(operationKey, entityNumber, dataEntities, null);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            for (Object pk : Store.get().save(dataEntities)) {
                result.getSuccessPkIds().add(pk);
            }
        }
        result.setSuccess(true);
        return result;
    }
}

// Stand-in for the host platform's AbstractOperate: the base of the operations run on a view, with
// the operate option whose variables go with the data to the server side of the operation.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private final OperateOption option = new OperateOption();

    public abstract String getOperateKey();

    public OperateOption getOption() {
        return option;
    }
}

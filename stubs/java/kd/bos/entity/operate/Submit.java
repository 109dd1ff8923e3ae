// Stand-in for the host platform's Submit operation: carries the operate option whose variables
// go with the data to the server side of the operation.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.AbstractOperate;

public class Submit extends AbstractOperate {
    private final OperateOption option = new OperateOption();

    public Submit(String operateKey, String type, IFormView view) {
        super(operateKey, type, view);
    }

    public OperateOption getOption() {
        return option;
    }
}

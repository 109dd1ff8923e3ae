// Stand-in for the host platform's AbstractOperate: an operation run on a bill or base data form.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class AbstractOperate extends FormOperate {
    public AbstractOperate(String operateKey, String type, IFormView view) {
        super(operateKey, type, view);
    }
}

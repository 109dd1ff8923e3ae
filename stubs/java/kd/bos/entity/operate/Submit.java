// Stand-in for the host platform's Submit operation run on a view.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {
    public Submit(String operateKey, String type, IFormView view) {
        super(operateKey, type, view);
    }
}

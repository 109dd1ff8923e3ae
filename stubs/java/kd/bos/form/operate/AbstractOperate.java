// Stand-in for the host platform's AbstractOperate: the base of the operations run on a view.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();
}

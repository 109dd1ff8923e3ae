// Stand-in for the host platform's OperateOption: options passed to an operation.
package kd.bos.dataentity;

public class OperateOption {
}

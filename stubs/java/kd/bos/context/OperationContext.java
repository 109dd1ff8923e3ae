// Stand-in for the host platform's OperationContext: the operation a request runs under (none is
// traced here).
package kd.bos.context;

public class OperationContext {
    private static final OperationContext CURRENT = new OperationContext();

    public static OperationContext get() {
        return CURRENT;
    }
}

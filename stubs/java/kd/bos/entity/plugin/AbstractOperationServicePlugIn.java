// Stand-in for the host platform's operation plug-in base: the event the host calls on an operation
// plug-in bound to an entity's operation in its metadata ("opPlugins"), empty by default.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    /** After the operation stored its data, inside the operation. */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}

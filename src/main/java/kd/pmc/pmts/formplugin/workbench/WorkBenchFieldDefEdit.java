/*
 * Keeps the project-structure row at the top of the field-definition entry grid: deleting or
 * moving down row 0, and moving up row 1, are cancelled with a tip.
 */
package kd.pmc.pmts.formplugin.workbench;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工作台字段定义-插件
 */
public class WorkBenchFieldDefEdit extends AbstractFormPlugin{
    public static final String FIELDDEF_DELETEENTRY = "fielddef_deleteentry";//删除行
    public static final String MOVEENTRYDOWN = "moveentrydown";//向下移动
    public static final String MOVEENTRYUP = "moveentryup";//向上移动

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // The current row index is zero-based and read before the operation runs, so the checks
        // below see the row as it is before any change.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("fielddefentry");
        if(FIELDDEF_DELETEENTRY.equals(operateKey)){
            if (rowIndex == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("选中行是项目结构，不允许删除。", "WorkBenchFieldDefEdit_0", "mmc-pmts-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
            }
        }else if(MOVEENTRYDOWN.equals(operateKey)){
            if (rowIndex == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("选中行是项目结构，不允许移动。", "WorkBenchFieldDefEdit_1", "mmc-pmts-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
            }
        }else if(MOVEENTRYUP.equals(operateKey)){
            // Moving row 1 up would swap it with row 0 and push the project-structure row out of
            // first place.
            if (rowIndex == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("选中行是项目结构，不允许移动。", "WorkBenchFieldDefEdit_1", "mmc-pmts-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
            }
        }

    }
}

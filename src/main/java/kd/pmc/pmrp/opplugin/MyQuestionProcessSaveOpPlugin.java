/*
 * Runs at the end of a process record save, inside the transaction, and copies each record's
 * status tag and, for a transfer, its handler onto the linked question. Each question is loaded
 * fresh and saved on its own, once per record.
 */
package kd.pmc.pmrp.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 问题处理记录（pmrp_myquestionprocess）保存：处理标记的状态（IssueStatusEnum 的 number）写入问题的 issuestatus，
 * 转交时接收人写入问题的 handlersys。
 */
public class MyQuestionProcessSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject process : e.getDataEntities()) {
            DynamicObject question = BusinessDataServiceHelper.loadSingle(process.getLong("myquestion"), "pmrp_myquestion");
            // A record whose question no longer loads is skipped, so the rest of the batch still
            // goes through.
            if (question == null) {
                continue;
            }
            String status = process.getString("statustaggroup");
            // A blank status tag leaves the question's current issuestatus as it is.
            if (StringUtils.isNotBlank(status)) {
                question.set("issuestatus", status);
            }
            // The handler is copied only when the record is marked as a transfer and names a
            // handler; otherwise the question keeps its handler.
            if (process.getBoolean("transfer") && process.getDynamicObject("handlersys") != null) {
                question.set("handlersys", process.getDynamicObject("handlersys"));
            }
            // Each record is saved in turn, so when several records point at the same question,
            // the last one processed sets its final state.
            SaveServiceHelper.save(new DynamicObject[] {question});
        }
    }
}

/*
 * Builds a read-only timeline of follow-up records for the question passed as question_id, with
 * one card row per record. Each card gets its time, creator, action text, description and
 * attachments, and parts with no data are hidden. Connector lines are hidden on the first and last
 * rows so the timeline starts and ends cleanly. Clicking the vectorap1 icon on a card looks up
 * that row creator's open id and asks the client to open a chat with that user.
 */
package kd.pmc.pmrp.formplugin.tpl.question;

import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmrp.util.AttachmentExtendHelper;
import kd.pmc.pmrp.util.MyQuestionUtils;

/**
 * @Description 问题跟进记录
 */
public class QuestionOpCardEditPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {

        // 获取前端传入的参数
        Object pkValue = this.getView().getFormShowParameter().getCustomParam("question_id");
        if (pkValue == null) {
            return;
        }
        // A null or empty result leaves the entry without rows.
        DynamicObject[] result = MyQuestionUtils.getMyQuestionProcess(pkValue.toString());
        IDataModel model = this.getModel();
        if (result != null && result.length > 0) {
            // All rows are created in one batch first, so row index i in the loop matches
            // result[i].
            model.batchCreateNewEntryRow("entryentity", result.length);
            CardEntry cardEntry = this.getControl("entryentity");
            //时间格式
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (int i = 0; i < result.length; i++) {
                // 问题跟进记录数据对象
                DynamicObject operatorLog = result[i];
                DynamicObject creator = operatorLog.getDynamicObject("creator");
                DynamicObject receiver = operatorLog.getDynamicObject("handlersys");
                Object createTime = operatorLog.get("createtime");
                if (createTime != null) {
                    String createdate = dateFormat.format(createTime);
                    // The time is stored as text in year-month-day hours:minutes:seconds form;
                    // with no time the field stays empty.
                    model.setValue("createtime", createdate, i);
                }//创建日期
                if ((creator != null) && !ObjectUtils.isEmpty(creator.get("picturefield"))) {
                    model.setValue("picturefield", creator.getString("picturefield"), i);
                }//头像
                if (creator != null) {
                    model.setValue("creatorid", creator.getString("id"), i);//创建人
                    model.setValue("name", creator.getString("name"), i);//创建人
                } else {
                    model.setValue("creatorid", "", i);
                    model.setValue("name", "", i);
                }
                // The action text follows this order. A non-blank active value is shown as it is;
                // otherwise a non-null handler makes it a transfer showing the receiver's name;
                // otherwise it says the record was marked with the status name for statustaggroup.
                // Only the transfer case keeps the receiver control visible.
                if (StringUtils.isNotBlank(operatorLog.getString("active"))) {
                    model.setValue("action", operatorLog.getString("active"), i);
                    cardEntry.setChildVisible(false, i, "receiver");//不显示转交人
                } else {
                    if (StringUtils.isNotBlank(receiver)) {//转交人不为空的情况
                        model.setValue("action", ResManager.loadKDString("转交", "QuestionOpCardEditPlugin_0", "mmc-pmts-formplugin", new Object[0]), i);
                        model.setValue("receiver", receiver.getString("name"), i);
                    } else {
                        Integer processStatus = operatorLog.getInt("statustaggroup"); //处理状态
                        model.setValue("action", new StringBuilder(ResManager.loadKDString("单据标记为“ %1$s”。", "QuestionOpCardEditPlugin_1", "mmc-pmts-formplugin", new Object[]{MyQuestionUtils.getIssueStatusName(processStatus)})), i);
                        cardEntry.setChildVisible(false, i, "receiver");//不显示转交人
                    }
                }//动作内容
                // A blank description hides both description panels; otherwise the same text fills
                // desc and desc1.
                if (StringUtils.isBlank(operatorLog.getString("desc"))) {
                    cardEntry.setChildVisible(false, i, "cardentryflexpanelap12", "cardentryflexpanelap121");
                } else {
                    model.setValue("desc", operatorLog.getString("desc"), i);//处理说明
                    model.setValue("desc1", operatorLog.getString("desc"), i);//处理说明
                }
                // Attachments are read for this record's id from the pmrp_myquestionprocess
                // entity. A non-empty list is posted to the download control of row i, and an
                // empty one hides the attachment panel.
                List<Map<String, Object>> attachments = AttachmentExtendHelper.getOriginalAttachments("pmrp_myquestionprocess", operatorLog.getString("id"), "attachmentpanelap", true);
                if (!CollectionUtils.isEmpty(attachments)) {
                    List<Control> controls = cardEntry.getControls();
                    for (Control control : controls) {
                        //判断控件
                        if (control.getKey().equals("download")) {
                            AttachmentEdit attachmentEdit = (AttachmentEdit) control;
                            attachmentEdit.postBack(attachments, i, i);

                        }
                    }
                } else {
                    cardEntry.setChildVisible(false, i, "cardentryflexpanelap15");
                }//附件
            }
            // Row 0 loses its top lines, every row but the last loses lastline1, and the last row
            // loses lastline and line2. With one record, row 0 loses both its top and tail lines.
            cardEntry.setChildVisible(false, 0, "line");//隐藏竖线
            cardEntry.setChildVisible(false, 0, "gapline");//隐藏头部竖线
            for (int i = 0; i < result.length - 1; i++) {
                cardEntry.setChildVisible(false, i, "lastline1");//隐藏中间竖线
            }
            cardEntry.setChildVisible(false, result.length - 1, "lastline", "line2");//隐藏尾部线
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Vector vectorIcon = this.getView().getControl("vectorap1");
        // Clicks on the vectorap1 icon are routed to click below.
        vectorIcon.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // The current entry row is the clicked card, whose creatorid was filled in beforeBindData.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", index);

        if (StringUtils.equals(source.getKey(), "vectorap1") && StringUtils.isNotBlank(entryRowEntity.get("creatorid"))) {
            // Looks up bos_user by the card's creatorid to read useropenid; if no user matches,
            // openId stays null. A card with no creator does nothing.
            QFilter[] filters = {new QFilter("id", "=", Long.parseLong(entryRowEntity.get("creatorid").toString()))};
            Object openId = null;

            try (DataSet ds = QueryServiceHelper.queryDataSet("queryuser", "bos_user", "id,name,useropenid", filters, null)) {
                if (ds.hasNext()) {
                    Row next = ds.next();
                    openId = next.getString("useropenid");
                }
            }

            Map<String, Object> mData = new HashMap<>();
            mData.put("oid", openId);//打开云之家聊天窗
            // The chatToYZJ_PC client action is sent only for a non-empty open id, passed under
            // the key oid.
            if (((openId != null) && openId.toString().length() > 0)) {
                this.getView().getService(IClientViewProxy.class).addAction("chatToYZJ_PC", mData);
            }
        }
    }
}

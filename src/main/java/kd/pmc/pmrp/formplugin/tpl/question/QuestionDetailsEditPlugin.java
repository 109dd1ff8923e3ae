/*
 * Fills a read-only question details form from the question id and bill number passed in custom
 * parameters. afterCreateNewData first writes localized placeholder texts. When question_id is
 * present, beforeBindData loads the question and writes display strings into the model. It also
 * colours status and priority and takes the handler and distribution time from the process log.
 * afterBindData loads the question's attachments into the attachment panel and embeds
 * pmrp_questionopcard in a container, passing the same id; status, priority and times are stored
 * as captions rather than raw values.
 */
package kd.pmc.pmrp.formplugin.tpl.question;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.pmc.pmrp.enums.IssueStatusEnum;
import kd.pmc.pmrp.enums.QuestionPriorityEnum;
import kd.pmc.pmrp.util.CommonUtils;
import kd.pmc.pmrp.util.MyQuestionUtils;

/**
 * 问题单表单插件
 */
public class QuestionDetailsEditPlugin extends AbstractFormPlugin {

    /**
     * 设置各字段的默认显示值
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Each of these fields gets a placeholder text that stays on screen wherever
        // beforeBindData does not overwrite it, e.g. when no question_id was passed or no question
        // was found.
        this.getModel().setValue("creator", ResManager.loadKDString("未指定", "QuestionDetailsEditPlugin_10", "mmc-pmts-formplugin", new Object[0]));//申请人
        this.getModel().setValue("billno", ResManager.loadKDString("问题编号", "QuestionDetailsEditPlugin_11", "mmc-pmts-formplugin", new Object[0]));//问题编号
        this.getModel().setValue("billname", ResManager.loadKDString("问题名称：", "QuestionDetailsEditPlugin_12", "mmc-pmts-formplugin", new Object[0]));//问题名称
        this.getModel().setValue("issuetype", ResManager.loadKDString("问题类型：XX类型", "QuestionDetailsEditPlugin_13", "mmc-pmts-formplugin", new Object[0]));//问题类型
        this.getModel().setValue("priority", ResManager.loadKDString("中", "QuestionDetailsEditPlugin_14", "mmc-pmts-formplugin", new Object[0]));//优先级
        this.getModel().setValue("issuestatus", ResManager.loadKDString("待处理", "QuestionDetailsEditPlugin_15", "mmc-pmts-formplugin", new Object[0]));//问题状态
		this.getModel().setValue("createtime", ResManager.loadKDString("单据的发现时间：“2021-01-01 15:00:00”。", "QuestionDetailsEditPlugin_16", "mmc-pmts-formplugin", new Object[0]));//发现时间
        this.getModel().setValue("handler", ResManager.loadKDString("未指定", "QuestionDetailsEditPlugin_17", "mmc-pmts-formplugin", new Object[0]));//处理人
        this.getModel().setValue("distributiontime", ResManager.loadKDString("分配时间：", "QuestionDetailsEditPlugin_18", "mmc-pmts-formplugin", new Object[0]));//分配时间
    }


    @Override
    public void beforeBindData(EventObject e) {
        // question_id must be a Long and question_billno a String, as the casts below require.
        Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
        Long questionId = (Long) paramsMap.get("question_id");
        String questionBillno = (String) paramsMap.get("question_billno");
        if (questionId != null) {
            this.getView().setFormTitle(new LocaleString(questionBillno));
            //问题编号、问题名称、问题状态、问题类型、问题优先级、问题创建人、发现时间、所属项目、所属WBS、相关任务、客户名称、问题描述
            String selectFields = CommonUtils.getSelects(new String[]{"id", "billno", "billname", "issuestatus", "issuetype.name",
                    "priority", "creator.name", "createtime", "richtexteditorap_data_tag", "project.name", "project.customer.name",
                    "desc", "wbs.name", "pmtstask.name", "handlersys.name"});
            // The select list includes the related names, so this one query supplies every caption
            // written below.
            DynamicObject myQuestionDyn = MyQuestionUtils.getMyQuestionForId(questionId, selectFields);
            if (myQuestionDyn != null) {
                this.getModel().setValue("billno", myQuestionDyn.getString("billno"));
                this.getModel().setValue("billname", myQuestionDyn.getString("billname"));
                // Status and priority go through helpers that also change their controls' metadata
                // along with the text.
                setIssueStatus(myQuestionDyn.getInt("issuestatus"));
                this.getModel().setValue("issuetype", myQuestionDyn.getString("issuetype.name"));
                setPriority(myQuestionDyn.getString("priority"));
                this.getModel().setValue("creator", myQuestionDyn.getString("creator.name"));
                setCreateTime(myQuestionDyn.getDate("createtime"));
                this.getModel().setValue("project", myQuestionDyn.getString("project.name"));
                // Optional references are written only when their names are present, so a missing
                // WBS, task, customer or description leaves that model field as it was.
                if(myQuestionDyn.getString("wbs.name")!=null){
                    this.getModel().setValue("wbs", myQuestionDyn.getString("wbs.name"));
                }
                if(myQuestionDyn.getString("pmtstask.name")!=null){
                    this.getModel().setValue("pmtstask", myQuestionDyn.getString("pmtstask.name"));
                }
                if(myQuestionDyn.getString("project.customer.name")!=null){
                    this.getModel().setValue("customer", myQuestionDyn.getString("project.customer.name"));
                }
                if(myQuestionDyn.getString("desc")!=null){
                    this.getModel().setValue("desc", myQuestionDyn.getString("desc"));
                }
                // The rich text tag is turned into HTML by MyQuestionUtils and shown in the htmlap
                // control.
                Html htmlAp = this.getControl("htmlap");
                htmlAp.setConent(MyQuestionUtils.getExpositionHtml(myQuestionDyn.getString("richtexteditorap_data_tag")));
                Object pk = this.getView().getFormShowParameter().getCustomParam("question_id");
                // Process log rows for this question are scanned to find who the question was
                // assigned to and when.
                DynamicObject[] result = MyQuestionUtils.getMyQuestionProcess(pk.toString());
                String handler = null;
                String distributiontime = null;
                // This one pattern formats both the log time and the fallback creation time.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                if (result != null && result.length > 0) {
                    // The first row in returned order that has a createtime and a receiver passing
                    // the isNotBlank check wins, and the loop ends. Rows without a time are
                    // skipped. E.g. rows [no time, time T with handler A, time U with handler B]
                    // give handler A and time T.
                    for (int i = 0; i < result.length; i++) {
                        DynamicObject operatorLog = result[i];
                        DynamicObject receiver = operatorLog.getDynamicObject("handlersys");
                        if(operatorLog.get("createtime") != null) {
                            String createdate = simpleDateFormat.format(operatorLog.get("createtime"));
                            if (StringUtils.isNotBlank(receiver)) {
                                handler = receiver.getString("name");
                                distributiontime = createdate;
                                break;
                            }
                        }
                    }
                }
                // With no usable log row, the handler falls back to the question's own handlersys
                // name and the time to the question's creation time.
                if (handler == null) {
                    handler = myQuestionDyn.getString("handlersys.name");
                }
                if (distributiontime == null) {
                    distributiontime = simpleDateFormat.format(myQuestionDyn.getDate("createtime"));
                }
                this.getModel().setValue("handler", handler);
                // The distribution time is wrapped in a localized sentence before it is stored.
                this.getModel().setValue("distributiontime", new StringBuilder(ResManager.loadKDString("单据的分配时间“%1$s”。", "QuestionDetailsEditPlugin_3", "mmc-pmts-formplugin", new Object[]{distributiontime})));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // question_id is read again because this runs after binding, and it is needed for both the
        // attachment lookup and the embedded card.
        Object pk = this.getView().getFormShowParameter().getCustomParam("question_id");
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pmrp_myquestion", pk, "attachmentpanel");
        // The client attachment panel is updated only when the question has at least one
        // attachment.
        if(attachments!=null && attachments.size()>0){
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.setEntryProperty("attachmentpanelap", "data", attachments);
        }

        // pmrp_questionopcard is shown inside this view's flexpanelap10 container and receives the
        // same question_id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pmrp_questionopcard");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap10");
        formShowParameter.setCustomParam("question_id", pk);
        this.getView().showForm(formShowParameter);

        // super runs last, after the attachments and the embedded card are set up.
        super.afterBindData(e);
    }

    /**
     * The date is formatted by MyQuestionUtils.getDateStr and wrapped in a localized sentence.
     */
    private void setCreateTime(Date date) {
        this.getModel().setValue("createtime", new StringBuilder(ResManager.loadKDString("单据的发现时间“%1$s”。", "QuestionDetailsEditPlugin_4", "mmc-pmts-formplugin", new Object[]{MyQuestionUtils.getDateStr(date)})));
    }

    private void setPriority(String priority) {
        // This default text stays when the value matches none of the three priorities, and then
        // the map sent to updateControlMetadata has no bc entry.
        String value = ResManager.loadKDString("单据的优先级为“中”。", "QuestionDetailsEditPlugin_5", "mmc-pmts-formplugin", new Object[0]);
        Map<String, Object> map = new HashMap<>(1);
        // Each enum value is compared with the stored string, e.g. a value equal to HIGH's value
        // shows HIGH's name and puts HIGH's colour under key bc.
        if (QuestionPriorityEnum.HIGH.getValue().equals(priority)) {
            value = QuestionPriorityEnum.HIGH.getName();
            map.put("bc", QuestionPriorityEnum.HIGH.getColor());
        } else if (QuestionPriorityEnum.IN.getValue().equals(priority)) {
            value = QuestionPriorityEnum.IN.getName();
            map.put("bc", QuestionPriorityEnum.IN.getColor());
        } else if (QuestionPriorityEnum.LOW.getValue().equals(priority)) { //低
            value = QuestionPriorityEnum.LOW.getName();
            map.put("bc", QuestionPriorityEnum.LOW.getColor());
        }
        this.getModel().setValue("priority", value);
        this.getView().updateControlMetadata("priority", map);
    }

    /**
     * The numbers are compared with Integer equals, so the int read from the query is boxed before
     * comparing.
     */
    private void setIssueStatus(Integer issueStatus) {
        // If the number matches none of the four statuses, the model field is set to null and no
        // fc entry is sent.
        String name = null;
        Map<String, Object> map = new HashMap<>(1);
        if (IssueStatusEnum.PENDING.getNumber().equals(issueStatus)) {
            name = IssueStatusEnum.PENDING.getName();
            map.put("fc", IssueStatusEnum.PENDING.getColor());
        } else if (IssueStatusEnum.PROCESSING.getNumber().equals(issueStatus)) { //处理中
            name = IssueStatusEnum.PROCESSING.getName();
            map.put("fc", IssueStatusEnum.PROCESSING.getColor());
        } else if (IssueStatusEnum.COMPLETE.getNumber().equals(issueStatus)) { //已完成
            name = IssueStatusEnum.COMPLETE.getName();
            map.put("fc", IssueStatusEnum.COMPLETE.getColor());
        } else if (IssueStatusEnum.CLOSE.getNumber().equals(issueStatus)) { //关闭
            name = IssueStatusEnum.CLOSE.getName();
            map.put("fc", IssueStatusEnum.CLOSE.getColor());
        }
        this.getModel().setValue("issuestatus", name);
        this.getView().updateControlMetadata("issuestatus", map);
    }
}

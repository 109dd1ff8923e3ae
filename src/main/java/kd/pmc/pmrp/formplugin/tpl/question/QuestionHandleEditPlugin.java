/*
 * Runs a dialog for handling one question record. When it is opened with a question id, it loads
 * the record, fills the project and question fields, and hides status options or transfer fields.
 * What it hides depends on the record's status and on whether the current user is the handler or
 * the creator. Property-change handlers keep a status choice and a transfer from being set
 * together. Uploaded attachment entries and removed attachment uids are kept as JSON in the page
 * cache between events. On btnok, the uploads minus the removed uids are written to
 * attachmentpanelap_data before the required-field checks run, and after a successful btnok a
 * success map goes back to the parent and the dialog closes.
 */
package kd.pmc.pmrp.formplugin.tpl.question;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmrp.enums.IssueStatusEnum;
import kd.pmc.pmrp.util.CommonUtils;
import kd.pmc.pmrp.util.MyQuestionUtils;

/**
 * @Description 问题处理操作页面
 */
public class QuestionHandleEditPlugin extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener {

    /**
     * Page-cache key for a JSON list of maps, one per upload event, each mapping
     * "attachmentpanelap" to that event's URL entries.
     */
    private static String CACHEKEY_URLS = "urls_cache";
    /**
     * Page-cache key for a JSON array of uids removed from the attachment panel; a uid already
     * present is not added again.
     */
    private static String REMOVED_URLS = "removed";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        //接收自定义参数集合
        Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
        // Without a pmrp_myquestion_id custom parameter no record is loaded and no options are
        // hidden; the value is parsed as a long, so a non-numeric id throws NumberFormatException.
        if (paramsMap.get("pmrp_myquestion_id") != null) {
            String id = paramsMap.get("pmrp_myquestion_id").toString();
            initData(Long.parseLong(id));

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e == null) {
            return;
        }
        super.propertyChanged(e);
        IDataEntityProperty dataEntityProperty = e.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (StringUtils.isBlank(propertyName)) {
            return;
        }
        ChangeData[] changeDatas = e.getChangeSet();
        // Each changed row is handled on its own, with the property name shared by the whole
        // change set.
        for (ChangeData changeData : changeDatas) {
            propertyChanged(changeData, propertyName);
        }
    }

    private void propertyChanged(ChangeData changeData, String propertyName) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        DynamicObject dataEntity = changeData.getDataEntity();
        // Values with the same string form, ignoring case, count as no change and skip the
        // handlers; a null old or new value always goes through.
        if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            return;
        }
        int rowIndex = changeData.getRowIndex();
        // Only statustaggroup and transfer have handlers; changes to other properties are ignored
        // here.
        if (StringUtils.equalsIgnoreCase(propertyName, "statustaggroup")) {
            statusTagGroupChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "transfer")) {
            transferChange(oldObject, newObject, dataEntity, rowIndex);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here routes the panel's upload and remove events to upload and afterRemove.
        AttachmentPanel attachmentPanelAp = this.getView().getControl("attachmentpanelap");
        attachmentPanelAp.addUploadListener(this);//注册附件上传

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qfilters = new ArrayList<>();
        if (!qfilters.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
        }
    }

    /**
     * Turning transfer on enables the handler field and clears the status; turning it off disables
     * and clears the handler. The cast assumes newObject is a non-null Boolean.
     */
    private void transferChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        Boolean transfer = (Boolean) newObject;
        if (transfer) {
            this.getView().setEnable(Boolean.TRUE, "handlersys");
            // Clearing statustaggroup fires propertyChanged again, but a null status makes
            // statusTagGroupChange do nothing, so the chain stops there.
            this.getModel().setValue("statustaggroup", null);
        } else {
            this.getView().setEnable(Boolean.FALSE, "handlersys");
            this.getModel().setValue("handlersys", null);
        }

    }

    /**
     * A non-blank status resets transfer to false, which through transferChange also disables and
     * clears handlersys; a blank or null status changes nothing.
     */
    private void statusTagGroupChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        String status = (String) newObject;
        if (StringUtils.isNotBlank(status)) {
            this.getModel().setValue("transfer", false);
            this.getModel().setValue("handlersys", null);
        }

    }

    private void initData(long id) {
        // hmResPoId is compared with the question's handlersys id below to decide whether the
        // current user is the handler.
        Long hmResPoId = MyQuestionUtils.getHmResPoForUserId(RequestContext.get().getCurrUserId());
        String selectFields = CommonUtils.getSelects("issuestatus", "handlersys", "creator", "project");
        DynamicObject myQuestionDyn = MyQuestionUtils.getMyQuestionForId(id, selectFields);
        if (myQuestionDyn != null) { //根据选中数据的状态，隐藏不应呈现的状态
            this.getView().setVisible(false, IssueStatusEnum.PENDING.getValue());//隐藏待办
            // Passing false starts the handler field disabled and empty; the null entity and row 0
            // are not used by transferChange.
            transferChange(null, false, null, 0);//禁用并清空处理人
            this.getModel().setValue("project", myQuestionDyn.getLong("project"));
            this.getModel().setValue("myquestion", id);
            //单据状态为“待办”或“处理中”且当前用户为处理人时，隐藏“关闭”
            if ((IssueStatusEnum.PENDING.getNumber().equals(myQuestionDyn.getInt("issuestatus")) || IssueStatusEnum.PROCESSING.getNumber().equals(myQuestionDyn.getInt("issuestatus"))) &&
                    myQuestionDyn.getLong("handlersys") == (hmResPoId)) {//当前用户为处理人
                // Pending or processing and the user is the handler: the user may still set a
                // status or transfer, but the close option is hidden.
                this.getView().setVisible(false, IssueStatusEnum.CLOSE.getValue());

            } else if (IssueStatusEnum.COMPLETE.getNumber().equals(myQuestionDyn.getInt("issuestatus")) &&
                    myQuestionDyn.getLong("handlersys") == (hmResPoId) &&
                    RequestContext.get().getCurrUserId() != myQuestionDyn.getLong("creator")) {
                //单据已完成，当前用户为处理人且不是创建人：隐藏“处理中”“关闭”，禁用确定按钮，隐藏转交
                this.getView().setVisible(false, IssueStatusEnum.PROCESSING.getValue(), IssueStatusEnum.CLOSE.getValue());
                // Example: status COMPLETE, handlersys equal to hmResPoId, creator not the current
                // user; the processing and close options are hidden and btnok is disabled, so
                // nothing can be submitted.
                this.getView().setEnable(false, "btnok");
                this.getView().setVisible(false, "transfer", "handlersys");
            } else if (IssueStatusEnum.COMPLETE.getNumber().equals(myQuestionDyn.getInt("issuestatus")) &&
                    RequestContext.get().getCurrUserId() == myQuestionDyn.getLong("creator")) {
                //单据已完成且当前用户为创建人：隐藏“处理中”“完成”，隐藏转交
                this.getView().setVisible(false, IssueStatusEnum.PROCESSING.getValue(), IssueStatusEnum.COMPLETE.getValue());
                this.getView().setVisible(false, "transfer", "handlersys");
            } else {
                // Covers every other combination, such as a closed record, or a completed record
                // seen by someone who is neither handler nor creator; only users who are not the
                // handler lose the complete and processing options and the transfer fields.
                if (myQuestionDyn.getLong("handlersys") != (hmResPoId)) {//当前用户不是处理人，只能看
                    this.getView().setVisible(false, IssueStatusEnum.COMPLETE.getValue(), IssueStatusEnum.PROCESSING.getValue());
                    this.getView().setVisible(false, "transfer", "handlersys");
                }
            }
            // Runs after the branches above. For example, the creator viewing a PENDING record
            // handled by someone else first has options hidden by the else branch, then gets btnok
            // disabled here.
            if (!IssueStatusEnum.COMPLETE.getNumber().equals(myQuestionDyn.getInt("issuestatus")) &&
                    myQuestionDyn.getLong("handlersys") != (hmResPoId) &&
                    RequestContext.get().getCurrUserId() == myQuestionDyn.getLong("creator")) {
                // 未完成，且浏览人不是处理人而是创建人，确定按钮禁用
                this.getView().setEnable(false, "btnok");
            }


        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "btnok")) {

            // The attachment field is written before validation, so it is already set even when a
            // later check cancels the operation.
            String cacheString = getPageCache().get(CACHEKEY_URLS);
            if (StringUtils.isNotEmpty(cacheString)) {
                List<Map<String, Object>> attachmentpanelap_data = new ArrayList<Map<String, Object>>(1);
                List<Map<String, Object>> cache = (List<Map<String, Object>>) JSONObject.parseObject(cacheString, List.class);
                //移除后的uid集合
                String removed = getPageCache().get(REMOVED_URLS);
                // Each cached upload entry is filtered in place against the removed uids and kept
                // even if its list ends up empty. Example: cache
                // [{attachmentpanelap:[{uid:a},{uid:b}]}] with removed ["a"] becomes
                // [{attachmentpanelap:[{uid:b}]}].
                for (Map<String, Object> item : cache) {
                    if (StringUtils.isNotEmpty(removed)) {
                        // The removed list is parsed again for every cached entry; it does not
                        // change inside the loop.
                        List<Object> uidList = JSONObject.parseArray(removed, Object.class);
                        List<Map<String, Object>> attachments = (List<Map<String, Object>>) item.get("attachmentpanelap");
                        Iterator<Map<String, Object>> iterator = attachments.iterator();
                        while (iterator.hasNext()) {
                            Map<String, Object> next = iterator.next();
                            if (uidList.contains(next.get("uid"))) {
                                iterator.remove();//移除被移除的附件数据
                            }
                        }
                    }
                    attachmentpanelap_data.add(item);
                }
                //将附件信息回填到attachmentpanelap_data字段
                this.getModel().setValue("attachmentpanelap_data", JSONObject.toJSONString(attachmentpanelap_data));
            }

            String status = (String) this.getModel().getValue("statustaggroup");
            // Unboxing to boolean relies on transfer holding true or false, which the initial
            // transferChange call and statusTagGroupChange keep in place.
            boolean transfer = (boolean) this.getModel().getValue("transfer");
            DynamicObject handler = (DynamicObject) this.getModel().getValue("handlersys");
            String desc = (String) this.getModel().getValue("desc");

            // Checks run in order: a status or a transfer is needed, then a handler when
            // transferring, then a description. The first failure shows a 3-second tip, cancels
            // the operation and returns.
            if ((status == null || (status.isEmpty())) && transfer == false) {
                //处理状态、转交人，选择其一
                this.getView().showTipNotification(ResManager.loadKDString("保存失败，请选择问题处理状态或转交人员。", "QuestionHandleEditPlugin_0", "mmc-pmts-formplugin", new Object[0]), Integer.valueOf(3000));
                e.setCancel(true);
                return;
            }

            if (transfer == true && handler == null) {
                //转交处理人不能为空
                this.getView().showTipNotification(ResManager.loadKDString("保存失败，转交处理人不能为空。", "QuestionHandleEditPlugin_1", "mmc-pmts-formplugin", new Object[0]), Integer.valueOf(3000));
                e.setCancel(true);
                return;
            }

            if (desc == null || (desc.isEmpty())) {
                //处理意见必填
                this.getView().showTipNotification(ResManager.loadKDString("保存失败，请填写处理意见。", "QuestionHandleEditPlugin_2", "mmc-pmts-formplugin", new Object[0]), Integer.valueOf(3000));
                e.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        // Reached only when beforeDoOperation did not cancel; the parent receives
        // {"status":"success"}.
        if (StringUtils.equals(operateKey, "btnok")) {
            //返回数据给父页面并关闭
            Map<String, Object> map = new HashMap<>(1);
            map.put("status", "success");
            this.getView().returnDataToParent(map);
            this.getView().close();

        }
    }

    @Override
    public void upload(UploadEvent evt) {

        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), "attachmentpanelap")) {
            // Each upload event adds one new map holding its own URL list, after the earlier
            // batches are read back from the cached JSON string.
            Object[] urls = evt.getUrls();
            List<Map<String, Object>> cache = new ArrayList<>();
            String cacheString = getPageCache().get(CACHEKEY_URLS);

            if (StringUtils.isNotEmpty(cacheString)) {
                cache = (List<Map<String, Object>>) JSONObject.parseObject(cacheString, List.class);
            }
            Map<String, Object> fileUrls = new HashMap<>();
            fileUrls.put("attachmentpanelap", Arrays.asList(urls));
            cache.add(fileUrls);
            cacheString = SerializationUtils.toJsonString(cache);
            getPageCache().put(CACHEKEY_URLS, cacheString);
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first entry of the remove event is recorded; its uid is added to the removed
        // list unless it is already there.
        Map<String, Object> url = (Map<String, Object>) urls[0];
        String cacheString = getPageCache().get(REMOVED_URLS);
        List<Object> uidList = new ArrayList<>(10);
        Object uid = url.get("uid");
        if (StringUtils.isNotEmpty(cacheString)) {
            uidList = JSONObject.parseArray(cacheString, Object.class);
            if (!uidList.contains(uid)) {
                uidList.add(uid);
            }
        } else {
            uidList.add(uid);
        }
        getPageCache().put(REMOVED_URLS, JSONObject.toJSONString(uidList));
    }
}

/*
 * Tests the question handle form, which offers status options depending on the question's status
 * and the user's role. It keeps the transfer choice and the status choice mutually exclusive and
 * validates input before saving a process row. On OK it writes the kept attachments, saves the
 * handling with the current user as creator, returns a success status and closes. Each test opens
 * the form directly with the pmrp_myquestion_id parameter.
 */
package kd.pmc.pmrp.formplugin.tpl.question;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmrp.QuestionData;

class QuestionHandleEditPluginTest {
    private QuestionData data;

    @BeforeEach
    void seed() {
        data = new QuestionData();
    }

    private FormView handle(long question) {
        return Host.openForm("pmrp_questionhandle", Collections.singletonMap("pmrp_myquestion_id", question));
    }

    /**
     * Validation messages accumulate on the view, so the newest one is the one checked.
     */
    private String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    void optionsFollowStatusAndRole() {
        // The fixture question is being processed and the current user is its handler, so only the
        // complete option is shown, and the handler field stays disabled until transfer is chosen.
        FormView handler = handle(data.question);
        assertEquals(data.project, handler.getModel().getDataEntity().getLong("project"));
        assertEquals(data.question, handler.getModel().getDataEntity().getLong("myquestion"));
        assertFalse(handler.isVisible("pending"));
        assertFalse(handler.isVisible("close"));
        assertTrue(handler.isVisible("complete"));
        assertFalse(handler.isEnabled("handlersys"));
        assertTrue(handler.isEnabled("btnok"));

        // Status "3" with the current user as handler leaves nothing to choose, so OK is disabled.
        FormView doneHandler = handle(data.question("Q010", "3", data.bob, data.mePerson));
        assertFalse(doneHandler.isVisible("processing") || doneHandler.isVisible("close") || doneHandler.isVisible("transfer"));
        assertFalse(doneHandler.isEnabled("btnok"));

        // Status "3" with the current user as creator offers only closing.
        FormView doneCreator = handle(data.question("Q011", "3", data.me, data.bobPerson));
        assertFalse(doneCreator.isVisible("processing") || doneCreator.isVisible("complete") || doneCreator.isVisible("handlersys"));
        assertTrue(doneCreator.isVisible("close"));
        assertTrue(doneCreator.isEnabled("btnok"));

        // Status "1" with the current user only as creator offers no option and disables OK.
        FormView waitingCreator = handle(data.question("Q012", "1", data.me, data.bobPerson));
        assertFalse(waitingCreator.isVisible("complete") || waitingCreator.isVisible("processing") || waitingCreator.isVisible("transfer"));
        assertFalse(waitingCreator.isEnabled("btnok"));
    }

    @Test
    void transferAndStatusExcludeEachOther() {
        FormView view = handle(data.question);
        IDataModel model = view.getModel();
        model.setValue("statustaggroup", "2");
        // Choosing transfer clears the chosen status and enables the handler field.
        model.setValue("transfer", true);
        assertTrue(view.isEnabled("handlersys"));
        assertNull(model.getValue("statustaggroup"));
        model.setValue("handlersys", data.bobPerson);
        // Choosing a status afterwards clears transfer and the chosen handler and disables the
        // field again.
        model.setValue("statustaggroup", "3");
        assertEquals(false, model.getValue("transfer"));
        assertNull(model.getValue("handlersys"));
        assertFalse(view.isEnabled("handlersys"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void keptAttachmentsAreWrittenAndSaved() {
        FormView view = handle(data.question);
        view.upload("attachmentpanelap", Arrays.asList(QuestionData.file("a"), QuestionData.file("b")));
        // Of files a and b, only b is kept, so exactly one file must be written and saved.
        view.removeAttachment("attachmentpanelap", QuestionData.file("a"));
        view.getModel().setValue("statustaggroup", "2");
        view.getModel().setValue("desc", "Working on it");
        view.click("btnok");
        // The kept files are serialised as JSON into attachmentpanelap_data: a list whose first
        // map holds the file list under the control key.
        List<Map<String, Object>> written = JSON.parseObject((String) view.getModel().getValue("attachmentpanelap_data"), List.class);
        List<Map<String, Object>> files = (List<Map<String, Object>>) written.get(0).get("attachmentpanelap");
        assertEquals(1, files.size());
        assertEquals("b", files.get(0).get("uid"));
        Object row = view.getModel().getDataEntity().getPkValue();
        // The attachment is bound to the saved process row's primary key under the same control
        // key.
        assertEquals("b", AttachmentServiceHelper.getAttachments("pmrp_myquestionprocess", row, "attachmentpanelap").get(0).get("uid"));
    }

    @Test
    void okSavesTheHandlingOnlyWhenComplete() {
        FormView view = handle(data.question);
        // Validation runs in order: status or transfer, then a handler for the transfer, then the
        // handling description; the form stays open while any check fails.
        view.click("btnok");
        assertEquals("保存失败，请选择问题处理状态或转交人员。", lastMessage(view));
        view.getModel().setValue("transfer", true);
        view.click("btnok");
        assertEquals("保存失败，转交处理人不能为空。", lastMessage(view));
        view.getModel().setValue("handlersys", data.bobPerson);
        view.click("btnok");
        assertEquals("保存失败，请填写处理意见。", lastMessage(view));
        assertFalse(view.isClosed());
        view.getModel().setValue("desc", "Bob knows the pump");
        view.click("btnok");
        // On success the form returns a map with status "success" before it closes.
        assertEquals("success", ((Map<?, ?>) view.getReturnData()).get("status"));
        assertTrue(view.isClosed());
        DynamicObject saved = QueryServiceHelper.queryOne("pmrp_myquestionprocess", "handlersys,desc,creator",
                new QFilter("desc", "=", "Bob knows the pump").toArray());
        // The saved row keeps the chosen handler and records the current user as its creator.
        assertEquals(data.bobPerson, saved.getLong("handlersys"));
        assertEquals(data.me, saved.getLong("creator"));
    }
}

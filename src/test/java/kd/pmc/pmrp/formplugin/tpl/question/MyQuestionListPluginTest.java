/*
 * Drives the "my question" list: selecting rows and clicking handle opens the handle form, and
 * submitting it records the handling and refreshes the list. The bill number hyperlink then opens
 * the details page with its embedded timeline. In the tests, data.question takes a bill number, a
 * status code, a creating user and a handling person. One test switches the current user through
 * RequestContext to show that rights to handle follow the creator and the current handler.
 */
package kd.pmc.pmrp.formplugin.tpl.question;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.pmc.pmrp.QuestionData;

class MyQuestionListPluginTest {
    private QuestionData data;
    private ListView list;

    @BeforeEach
    void open() {
        data = new QuestionData();
        list = Host.openList("pmrp_myquestion", null);
    }

    /**
     * Messages pile up over several clicks in one test, so only the newest one is checked.
     */
    private String lastMessage() {
        return list.getMessages().get(list.getMessages().size() - 1);
    }

    @Test
    void handlingIsRecordedAndShownInTheDetails() {
        list.selectRows(data.question);
        list.clickItem("handle");
        FormView handle = list.getShownForms().get(0);
        assertEquals("pmrp_questionhandle", handle.getFormId());
        // The handle form receives the selected question id under the pmrp_myquestion_id
        // parameter.
        assertEquals(data.question, handle.getFormShowParameter().getCustomParams().get("pmrp_myquestion_id"));
        handle.getModel().setValue("statustaggroup", "3");
        handle.getModel().setValue("desc", "Seal replaced");
        // Q002 is created before OK is clicked; finding it in the list afterwards proves that
        // finishing the handle form reloads the list.
        long later = data.question("Q002", "1", data.me, data.bobPerson);
        handle.click("btnok");
        assertTrue(handle.isClosed());
        assertEquals("问题处理成功。", lastMessage());
        assertTrue(list.getRowPks().contains(later));

        list.clickHyperLink("billno", data.question);
        FormView details = list.getShownForms().get(1);
        assertEquals("pmrp_questiondetails", details.getFormId());
        assertEquals(ShowType.MainNewTabPage, details.getFormShowParameter().getOpenStyle().getShowType());
        // The details page id is the list page id followed by the bill number, "Q001" here.
        assertEquals(list.getPageId() + "Q001", details.getPageId());
        assertEquals("Q001", details.getFormShowParameter().getCustomParams().get("question_billno"));
        // Status "3" chosen in the handle form appears as the completed status on the details
        // page.
        assertEquals("已完成", details.getModel().getValue("issuestatus"));
        FormView timeline = details.getShownForms().get(0);
        // The timeline has three rows; the third is the handling just saved, with its action text
        // and the description typed in the handle form.
        assertEquals(3, timeline.getModel().getEntryRowCount("entryentity"));
        assertEquals("单据标记为“ 已完成”。", timeline.getModel().getValue("action", 2));
        assertEquals("Seal replaced", timeline.getModel().getValue("desc", 2));
    }

    /**
     * Opens a fresh list for each call so its shown forms start empty; returns null when the
     * handle click was refused and no form opened.
     */
    private FormView handle(long question) {
        ListView questions = Host.openList("pmrp_myquestion", null);
        questions.selectRows(question);
        questions.clickItem("handle");
        return questions.getShownForms().isEmpty() ? null : questions.getShownForms().get(0);
    }

    @Test
    void handlingReachesTheQuestion() {
        FormView handler = handle(data.question);
        handler.getModel().setValue("statustaggroup", "3");
        handler.getModel().setValue("desc", "Seal replaced");
        handler.click("btnok");
        // Q006 is created by the current user with the current user as handler, and is then
        // transferred to Bob with a description.
        long transferred = data.question("Q006", "1", data.me, data.mePerson);
        FormView transfer = handle(transferred);
        transfer.getModel().setValue("transfer", true);
        transfer.getModel().setValue("handlersys", data.bobPerson);
        transfer.getModel().setValue("desc", "Bob knows the pump");
        transfer.click("btnok");

        // From here on the current user is Bob, who created data.question and is now the handler
        // of Q006.
        RequestContext.set(new RequestContext(data.bob, 100000L));
        FormView creator = handle(data.question);
        // As creator of a handled question, Bob sees the close option and can confirm.
        assertTrue(creator.isVisible("close") && creator.isEnabled("btnok"));
        creator.getModel().setValue("statustaggroup", "4");
        creator.getModel().setValue("desc", "Thanks");
        creator.click("btnok");
        // After Bob closes it with status "4", the question has nothing left to handle, so no form
        // opens.
        assertNull(handle(data.question));
        FormView receiver = handle(transferred);
        assertTrue(receiver != null && receiver.isVisible("complete"));
    }

    @Test
    void handleChecksSelectionRightAndStatus() {
        list.clickItem("handle");
        assertEquals("请选择要处理的问题单据。", lastMessage());
        long closed = data.question("Q003", "4", data.bob, data.mePerson);
        list.selectRows(data.question, closed);
        list.clickItem("handle");
        assertEquals("请选择一行问题进行处理。", lastMessage());
        // Q004 is created by Bob and handled by Bob, so the current user has no right to it.
        list.selectRows(data.question("Q004", "2", data.bob, data.bobPerson));
        list.clickItem("handle");
        assertEquals("请重新选择数据，您没有权限处理此问题单据。", lastMessage());
        // Q003 has status "4", which leaves nothing to handle even though the current user is its
        // handler person.
        list.selectRows(closed);
        list.clickItem("handle");
        assertEquals("请重新选择数据，此问题单据没有要处理的状态。", lastMessage());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void creatorMayHandleTheirOwnQuestion() {
        // The current user is the creator but not the handler here, and the handle form still
        // opens without any message.
        list.selectRows(data.question("Q005", "1", data.me, data.bobPerson));
        list.clickItem("handle");
        assertEquals(1, list.getShownForms().size());
        assertEquals(Collections.emptyList(), list.getMessages());
    }
}

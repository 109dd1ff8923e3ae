/*
 * Checks the question details form: opened with a question id and bill number it fills its labels
 * from the question, its status and priority enums, its first transfer and its attachments, and it
 * embeds the operation card timeline. Opened without parameters, it keeps its placeholder texts.
 */
package kd.pmc.pmrp.formplugin.tpl.question;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmrp.QuestionData;
import kd.pmc.pmrp.enums.IssueStatusEnum;
import kd.pmc.pmrp.enums.QuestionPriorityEnum;
import kd.pmc.pmrp.util.MyQuestionUtils;

class QuestionDetailsEditPluginTest {
    private QuestionData data;

    @BeforeEach
    void seed() {
        data = new QuestionData();
    }

    /**
     * Passes both the id and the bill number, under the keys the details form reads.
     */
    private FormView details(long id, String billNo) {
        Map<String, Object> params = new HashMap<>();
        params.put("question_id", id);
        params.put("question_billno", billNo);
        return Host.openForm("pmrp_questiondetails", params);
    }

    @Test
    void withoutAQuestionThePlaceholdersStay() {
        IDataModel model = Host.openForm("pmrp_questiondetails", null).getModel();
        assertEquals("未指定", model.getValue("creator"));
        assertEquals("问题编号", model.getValue("billno"));
        assertEquals("待处理", model.getValue("issuestatus"));
        assertEquals("分配时间：", model.getValue("distributiontime"));
    }

    @Test
    void showsTheQuestion() {
        FormView view = details(data.question, "Q001");
        IDataModel model = view.getModel();
        assertEquals("Q001", view.getTitle());
        assertEquals("Leak", model.getValue("billname"));
        assertEquals("Quality", model.getValue("issuetype"));
        assertEquals("Bob", model.getValue("creator"));
        assertEquals("Pump station", model.getValue("project"));
        assertEquals("ACME", model.getValue("customer"));
        assertEquals("处理中", model.getValue("issuestatus"));
        // The status colour is set on the font colour ("fc") of the control, while the priority
        // colour goes on the background ("bc").
        assertEquals(IssueStatusEnum.PROCESSING.getColor(), view.getControlMetadata("issuestatus").get("fc"));
        assertEquals("高", model.getValue("priority"));
        assertEquals(QuestionPriorityEnum.HIGH.getColor(), view.getControlMetadata("priority").get("bc"));
        // The creation label wraps the date formatted by MyQuestionUtils.getDateStr, so it always
        // matches that formatter's output.
        assertEquals("单据的发现时间“" + MyQuestionUtils.getDateStr(data.created) + "”。", model.getValue("createtime"));
        assertEquals("<p>Pump leaks</p>", ((Html) view.getControl("htmlap")).getConent());
    }

    @Test
    void unknownPriorityShowsTheDefaultText() {
        long q = data.question("Q009", "1", data.bob, data.mePerson);
        // Overwrites Q009 with priority "9", which matches no priority value, to reach the
        // fallback text.
        kd.pmc.pmrp.RiskData.save("pmrp_myquestion", "id", q, "billno", "Q009", "issuestatus", "1", "priority", "9",
                "createtime", data.created, "project", data.project);
        assertEquals("单据的优先级为“中”。", details(q, "Q009").getModel().getValue("priority"));
    }

    @Test
    void handlerAndAssignmentTimeComeFromTheFirstTransfer() {
        // For the fixture question, handler and assignment time come from its first transfer,
        // which is 120,000 ms (two minutes) after creation.
        IDataModel model = details(data.question, "Q001").getModel();
        assertEquals("Me (person)", model.getValue("handler"));
        assertEquals("单据的分配时间“" + MyQuestionUtils.getDateStr(new java.util.Date(data.created.getTime() + 120_000L)) + "”。",
                model.getValue("distributiontime"));
        // Q006 has no transfer, so the handler is the person it was created with and the
        // assignment time is the creation time.
        long fresh = data.question("Q006", "1", data.me, data.bobPerson);
        IDataModel other = details(fresh, "Q006").getModel();
        assertEquals("Bob (person)", other.getValue("handler"));
        assertEquals("单据的分配时间“" + MyQuestionUtils.getDateStr(data.created) + "”。", other.getValue("distributiontime"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void showsAttachmentsAndEmbedsTheTimeline() {
        // The attachment is stored before the form opens, because the details form reads
        // attachments while loading.
        Store.get().attachments("pmrp_myquestion", data.question, "attachmentpanel").add(QuestionData.file("q1"));
        FormView view = details(data.question, "Q001");
        // The client action carries the control key at index 1 and the file list at index 3.
        Object[] action = view.getClientActions().get(0);
        assertEquals("attachmentpanelap", action[1]);
        assertEquals("q1", ((List<Map<String, Object>>) action[3]).get(0).get("uid"));
        FormView card = view.getShownForms().get(0);
        assertEquals("pmrp_questionopcard", card.getFormId());
        assertEquals(ShowType.InContainer, card.getFormShowParameter().getOpenStyle().getShowType());
        // The card is shown inside flexpanelap10 and receives the question id, so the timeline
        // loads the same question.
        assertEquals("flexpanelap10", card.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(data.question, card.getFormShowParameter().getCustomParams().get("question_id"));
        // A question without attachments produces no client action at all.
        assertTrue(details(data.question("Q007", "1", data.me, data.bobPerson), "Q007").getClientActions().isEmpty());
    }
}

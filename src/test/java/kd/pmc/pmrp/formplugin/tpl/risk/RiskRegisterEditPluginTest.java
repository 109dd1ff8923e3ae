/*
 * Covers the risk register edit form. Its pickers are filtered by project, WBS, task and the
 * current org, and the org's default scheme is filled in without marking the form dirty. Linked
 * fields are cleared when the field they depend on changes, and the risk value is computed from
 * degree and probability. Scores, budget and the expected period are checked against the scheme,
 * the currency and the start date. Entry rows created from risk responses are protected from
 * deletion.
 */
package kd.pmc.pmrp.formplugin.tpl.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmrp.RiskData;

class RiskRegisterEditPluginTest {
    private RiskData data;
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void open() {
        data = new RiskData();
        view = Host.openForm("pmrp_riskregister", null);
        model = view.getModel();
    }

    /**
     * Returns 0 for an empty field, otherwise the primary key of the referenced object as a long.
     */
    private long id(String field) {
        DynamicObject o = (DynamicObject) model.getValue(field);
        return o == null ? 0L : (Long) o.getPkValue();
    }

    private String lastMessage() {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    void pickersFollowTheProject() {
        // With no project chosen, both WBS entries are offered; choosing a project narrows the WBS
        // and impact WBS lists to that project's WBS.
        assertEquals(Arrays.asList(data.wbs, data.otherWbs), view.f7Choices("wbs", -1));
        model.setValue("project", data.project);
        assertEquals(Collections.singletonList(data.wbs), view.f7Choices("wbs", -1));
        assertEquals(Collections.singletonList(data.wbs), view.f7Choices("influencewbs", -1));
        assertEquals("项目任务", view.openF7("pmtstask", -1).getCaption());
        model.setValue("wbs", data.wbs);
        // The task picker narrows further to the tasks of the chosen WBS.
        assertEquals(Collections.singletonList(data.task), view.f7Choices("pmtstask", -1));
    }

    @Test
    void schemePickerShowsTheRegisterOrgsSchemes() {
        // A scheme created by another org must never be offered.
        long foreign = RiskData.save("pmrp_riskparaset", "number", "RPS-02", "createorg", data.otherOrg);
        assertEquals(Arrays.asList(data.scheme, data.fiveByFive), view.f7Choices("riskparaset", -1));
        assertFalse(view.f7Choices("riskparaset", -1).contains(foreign));
    }

    @Test
    void riskOwnerComesFromTheProjectTeam() {
        model.createNewEntryRow("entryentity");
        // The owner picker on entry row 0 refuses to open before a project is chosen and explains
        // why.
        assertNull(view.openF7("riskpersonliablesys_e", 0));
        assertEquals("请先选择项目号，再选择风险负责人。", lastMessage());
        model.setValue("project", data.project);
        assertEquals(Collections.singletonList(data.userA), view.f7Choices("riskpersonliablesys_e", 0));
    }

    @Test
    void defaultSchemeOfTheOrgIsFilledUnchanged() {
        assertEquals(data.scheme, id("riskparaset"));
        // Filling the default scheme on load must not count as a user change.
        assertFalse(model.getDataChanged());
        RiskData.save("bos_org", "id", 200000L, "name", "No scheme");
        // Switches to user 1 in an org that has no scheme, so a newly opened register has no
        // default scheme.
        kd.bos.context.RequestContext.set(new kd.bos.context.RequestContext(1L, 200000L));
        assertNull(Host.openForm("pmrp_riskregister", null).getModel().getValue("riskparaset"));
    }

    @Test
    void projectWbsAndTaskStayConsistent() {
        // Choosing a WBS fills in its project.
        model.setValue("wbs", data.wbs);
        assertEquals(data.project, id("project"));
        model.setValue("pmtstask", data.task);
        model.setValue("influencewbs", data.wbs);
        model.createNewEntryRow("entryentity");
        model.setValue("riskpersonliablesys_e", data.userA, 0);

        model.setValue("wbs", data.otherWbs);
        assertNull(model.getValue("pmtstask"));
        // Changing the project to the one owning otherWbs keeps that WBS but clears the impact WBS
        // and the row 0 owner, which belonged to the old project.
        model.setValue("project", data.otherProject);
        assertEquals(data.otherWbs, id("wbs"));
        assertNull(model.getValue("influencewbs"));
        assertNull(model.getValue("riskpersonliablesys_e", 0));

        // Going back to the first project clears otherWbs; picking the task then fills its WBS,
        // and clearing the WBS clears the task again.
        model.setValue("project", data.project);
        assertNull(model.getValue("wbs"));
        model.setValue("pmtstask", data.task);
        assertEquals(data.wbs, id("wbs"));
        model.setValue("wbs", null);
        assertNull(model.getValue("pmtstask"));
    }

    @Test
    void riskValueIsDegreeTimesProbability() {
        model.setValue("riskimpactdegree", 2.5);
        model.setValue("riskprobability", new BigDecimal("0.35"));
        // 2.5 × 0.35 = 0.875, stored as 0.88, so the value is kept to two decimals; compareTo is
        // used so scale differences don't matter.
        assertEquals(0, new BigDecimal("0.88").compareTo((BigDecimal) model.getValue("riskvalue")));
        model.setValue("riskimpactdegree", 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("riskvalue")));
    }

    @Test
    void scoresAreCappedByTheScheme() {
        // The scheme's maximum degree is 5, so 6 is rejected with a message naming 5, and the
        // field resets to zero.
        model.setValue("riskimpactdegree", 6);
        assertEquals("风险参数方案中的最大影响程度为“5”，不允许超出此数值范围。", lastMessage());
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("riskimpactdegree")));
        model.setValue("riskimpactdegree", 5);
        model.setValue("riskprobability", 4);
        // Probability 4 exceeds that scheme's cap of 3 and is rejected; with 3 the value is 5 × 3
        // = 15.
        assertEquals("风险参数方案中，最大影响程度为3。", lastMessage());
        model.setValue("riskprobability", 3);
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) model.getValue("riskvalue")));

        // Re-saves data.scheme with crosspara "A" and crossscope "1,2"; clearing and then setting
        // the scheme again makes the form read the changed scheme.
        RiskData.save("pmrp_riskparaset", "id", data.scheme, "createorg", data.org, "crosspara", "A", "crossscope", "1,2");
        model.setValue("riskparaset", null);
        model.setValue("riskparaset", data.scheme);
        model.setValue("riskimpactdegree", 1);
        assertEquals("请选择完整的风险参数方案。", lastMessage());
        model.setValue("riskprobability", 3);
        // Under the re-saved scheme the cap becomes 2, so probability 3 is rejected.
        assertEquals("风险参数方案中，最大影响程度为2。", lastMessage());
        // A scheme with crosspara "B" and no org is treated as incomplete when a probability is
        // entered.
        model.setValue("riskparaset", RiskData.save("pmrp_riskparaset", "crosspara", "B", "crossscope", "1,2"));
        model.setValue("riskprobability", 1);
        assertEquals("风险参数方案不完整，请先维护风险参数方案，再填写风险发生概率。", lastMessage());
    }

    @Test
    void scoresNeedAScheme() {
        // Without a scheme, both scores are refused with their own messages and reset to zero.
        model.setValue("riskparaset", null);
        model.setValue("riskimpactdegree", 1);
        assertEquals("请选择风险参数方案，并填写风险影响程度。", lastMessage());
        model.setValue("riskprobability", 1);
        assertEquals("请先选择风险参数方案，再填写风险发生概率。", lastMessage());
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("riskprobability")));
    }

    @Test
    void changingTheSchemeResetsTheScores() {
        model.setValue("riskimpactdegree", 2);
        model.setValue("riskprobability", 2);
        // Switching to another scheme resets both scores to zero, since they were checked against
        // the old scheme's caps.
        model.setValue("riskparaset", RiskData.save("pmrp_riskparaset", "createorg", data.org));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("riskimpactdegree")));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("riskprobability")));
    }

    @Test
    void budgetNeedsACurrency() {
        // A budget without a currency is rejected and zeroed; clearing the currency later also
        // zeroes a valid budget.
        model.setValue("riskbudget", 100);
        assertEquals("请先选择币种，再填写风险预算。", lastMessage());
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("riskbudget")));
        model.setValue("currency", RiskData.save("bd_currency", "number", "CNY"));
        model.setValue("riskbudget", 100);
        model.setValue("currency", null);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("riskbudget")));
    }

    @Test
    void expectedPeriodMustBeInOrder() {
        Date day = new Date(1_700_000_000_000L);
        // One day earlier (86,400,000 ms) than day.
        Date dayBefore = new Date(day.getTime() - 86_400_000L);
        // An end date without a start date is rejected and cleared.
        model.setValue("eodateend", day);
        assertEquals("请录入预计开始时间。", lastMessage());
        assertNull(model.getValue("eodateend"));
        model.setValue("eodatestart", day);
        model.setValue("eodateend", dayBefore);
        assertEquals("结束日期需要早于等于开始日期。", lastMessage());
        assertNull(model.getValue("eodateend"));
        // An end date equal to the start date is accepted, and clearing the start date then clears
        // the end date too.
        model.setValue("eodateend", day);
        assertEquals(day, model.getValue("eodateend"));
        model.setValue("eodatestart", null);
        assertNull(model.getValue("eodateend"));
    }

    @Test
    void rowsMadeByRiskResponseCannotBeDeleted() {
        model.batchCreateNewEntryRow("entryentity", 2);
        // Row 0 is marked as generated by a risk response.
        model.setValue("hastask", true, 0);
        // Deleting rows 0 and 1 together is refused as a whole, so both rows remain; deleting only
        // the unmarked row 1 succeeds.
        model.deleteEntryRows("entryentity", new int[] {0, 1});
        assertEquals("由风险应对生成的我的问题不允许删除。", lastMessage());
        assertEquals(2, model.getEntryRowCount("entryentity"));
        model.deleteEntryRows("entryentity", new int[] {1});
        assertEquals(1, model.getEntryRowCount("entryentity"));
    }
}

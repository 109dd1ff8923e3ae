/*
 * Drives the toolbar of the entry page embedded in the project delivery page. Each test builds a
 * fresh DeliveryData set, opens the workbench and takes its tab_bydelivery page. It then sets
 * header fields on that page and clicks items on the entry view. The entry view reads the header
 * values when a button is clicked, so the relation test can set the project after it fetches the
 * entry. Outcomes are read back from the entry's grid, its messages in the order they appear, its
 * client actions and its invoked operations.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork;

import static kd.pmc.pmts.DeliveryData.entry;
import static kd.pmc.pmts.DeliveryData.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmc.pmts.DeliveryData;

/** The entry pages' common search, filters, bill relation, exit and permissions (ProjectDeliveryEntryTpl). */
class ProjectDeliveryEntryTplTest {
    /**
     * Rebuilt by open() before every test: the data set, the workbench form and the page under its
     * tab_bydelivery tab.
     */
    private DeliveryData data;
    private FormView workbench;
    private FormView page;

    @BeforeEach
    void open() {
        data = new DeliveryData();
        workbench = DeliveryData.workbench();
        page = page(workbench, "tab_bydelivery");
    }

    /**
     * Clicks search and returns the grid as the model holds it afterwards, so a refused search
     * yields whatever rows were there before.
     */
    private DynamicObjectCollection search(FormView entry) {
        entry.clickItem("bar_search");
        return entry.getModel().getEntryEntity("entryentity");
    }

    @Test
    void searchFillsTheGridFromTheSourceTemplate() {
        // MR1 carries B, the table page of this project delivery page, while MR2 carries A, so
        // only MR1 is expected back.
        long r1 = data.requirement("MR1", "B");
        data.requirement("MR2", "A");
        page.getModel().setValue("project", data.m.project);
        DynamicObjectCollection rows = search(entry(page));
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("MR1", row.getString("assbillnumber"));
        assertEquals(r1, row.getLong("assbillid"));
        // The source bill number is the data set's contract C001, which the relation test also
        // shows as the source of this row.
        assertEquals("C001", row.getString("srcbillnumber"));
        assertEquals(data.m.boughtMaterial, row.getLong("materialid"));
        // Nothing has been shipped against MR1, so its ship quantity is zero.
        assertEquals(0, row.getBigDecimal("shipqty").signum());
    }

    @Test
    void searchNeedsAProject() {
        data.requirement("MR1", "B");
        FormView entry = entry(page);
        // With no project on the page, the search leaves the grid empty and its last message asks
        // for a project number.
        assertEquals(0, search(entry).size());
        assertEquals("请录入项目号信息。", last(entry));
    }

    @Test
    void overOneHundredThousandRowsIsAnErrorAndKeepsTheGrid() {
        // The entry page is chosen before the project because switching entry pages clears the
        // page's filters.
        page.getModel().setValue("match_entrymd_page", DeliveryData.PICKOUT);
        page.getModel().setValue("project", data.m.project);
        FormView entry = entry(page);
        data.outBill("im_materialreqoutbill", "PO1", DeliveryData.PICK_OUT, data.m.boughtMaterial, "1");
        // The one matching pick-out bill gives one row, and the refused search below must keep
        // that grid.
        assertEquals(1, search(entry).size());
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_materialreqoutbill");
        kd.pmc.pmts.MaterialData.set(bill, "billno", "PO2", "billstatus", "C", "biztype", DeliveryData.PICK_OUT,
                "biztime", DeliveryData.day(0));
        // Adds 100000 lines for the project on one bill; with PO1's line the query reaches 100001
        // rows, over the 10w limit named in the message.
        for (int i = 0; i < 100000; i++) {
            kd.pmc.pmts.MaterialData.set(bill.getDynamicObjectCollection("billentry").addNew(), "project",
                    data.m.project, "qty", BigDecimal.ONE);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // The limit is raised as a KDBizException out of the click, not shown as a view message.
        KDBizException e = assertThrows(KDBizException.class, () -> entry.clickItem("bar_search"));
        assertEquals("请增加过滤条件，查询数据量超过10w。", e.getMessage());
        // The grid still holds the single row from the earlier search.
        assertEquals(1, entry.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void sourceFiltersByTheHeaderMaterialAndTellsAMissingProjectMapping() {
        data.requirement("MR1", "B");
        // MR2 is given the made material as its planned material, so setting the header materiel
        // to that material puts MR2 at the top of the result.
        data.requirement("MR2", "B", "materialplan", data.m.madeMaterial);
        page.getModel().setValue("project", data.m.project);
        page.getModel().setValue("materiel", data.m.madeMaterial);
        assertEquals("MR2", search(entry(page)).get(0).getString("assbillnumber"));
        page.getModel().setValue("match_entrymd_page", DeliveryData.PICKOUT);
        // Registers template T-A for im_materialreqoutbill on the pick-out page with these field
        // pairs and no project field, which the search reports by template name.
        data.template("T-A", "im_materialreqoutbill", DeliveryData.PICKOUT, "src", "srcbillid", "id");
        // The project is set again because choosing the pick-out page cleared it.
        page.getModel().setValue("project", data.m.project);
        FormView pickOut = entry(page);
        search(pickOut);
        assertEquals("字段映射定义[T-A]缺失项目字段配置。", pickOut.getMessages().get(0));
    }

    @Test
    void relationGraphOfTheCurrentRowsSourceBill() {
        FormView entry = entry(page);
        // Before any search there is no current row, so the relation graph is refused with a
        // prompt to select a row.
        entry.clickItem("bar_viewrelation");
        assertEquals("请先选择一行数据。", last(entry));
        data.requirement("MR1", "B");
        // MR2's source number and id are blanked, giving the second row, which has no source.
        data.requirement("MR2", "B", "sourcebillno", null, "sourcebillid", 0L);
        page.getModel().setValue("project", data.m.project);
        search(entry);
        entry.getModel().setEntryCurrentRowIndex("entryentity", 0);
        entry.clickItem("bar_viewrelation");
        // The relation graph is the first client action; its second element is a map whose billNo
        // and pkId name the source contract of row 0.
        Map<?, ?> shown = (Map<?, ?>) entry.getClientActions().get(0)[1];
        assertEquals("C001", shown.get("billNo"));
        assertEquals(String.valueOf(data.m.contract), shown.get("pkId"));
        entry.getModel().setEntryCurrentRowIndex("entryentity", 1);
        entry.clickItem("bar_viewrelation");
        // Row 1 has no source bill, so the graph is refused with its own message.
        assertEquals("当前行无源单信息，无法查看单据关系图。", last(entry));
    }

    @Test
    void exitClosesTheWorkbench() {
        FormView entry = entry(page);
        // Exit closes the workbench two levels up, and the client action carries the workbench's
        // page id.
        entry.clickItem("bar_exit");
        assertTrue(workbench.isClosed());
        assertEquals(workbench.getPageId(), entry.getClientActions().get(0)[1]);
    }

    @Test
    void exportNeedsTheWorkbenchsExportPermission() {
        FormView entry = entry(page);
        // The permission item is revoked on the workbench form pmts_prjdeliverywork, and that is
        // enough to block export on the entry page.
        PermissionServiceHelper.revoke("pmts_prjdeliverywork", "5Q1+VCLD4ZPX");
        entry.clickItem("bar_export");
        assertEquals("无\"项目发货平台\"的\"导出\"权限，请联系管理员。", last(entry));
        // The refused export never reaches the invoked operations.
        assertFalse(entry.getInvokedOperations().contains("bar_export"));
    }

    @Test
    void extensionsOfThePageTakePartInTheSearch() {
        data.requirement("MR1", "B");
        page.getModel().setValue("project", data.m.project);
        // Both extensions are registered under the entry page's extension point; the requirement
        // page's last message is only "stop", so OtherPageExtension adds nothing there.
        PluginProxy.register("MMC_PMTS_PROJECTDELIVERYENTRY_EXT", OtherPageExtension.class);
        PluginProxy.register("MMC_PMTS_PROJECTDELIVERYENTRY_EXT", StopExtension.class);
        FormView entry = entry(page);
        // Text in the validation message stops the search, so the grid stays empty.
        assertEquals(0, search(entry).size());
        assertEquals("stop", last(entry));
    }

    /** An extension of the requirement entry page that refuses every search. */
    public static class StopExtension extends OtherPageExtension {
        @Override
        public String getEntryPageNumber() {
            return DeliveryData.MATREQ;
        }

        @Override
        public void setValidMsg(String entryPageNumber, IFormView fv, StringBuilder sb) {
            sb.append("stop");
        }
    }

    /** An extension of another page: never called for the requirement page. */
    public static class OtherPageExtension extends ProjectDeliveryEntryTpl {
        @Override
        public String getEntryPageNumber() {
            return "pmts_other_entry";
        }

        @Override
        public void setValidMsg(String entryPageNumber, IFormView fv, StringBuilder sb) {
            sb.append("other");
        }
    }

    /**
     * Returns the newest message of the view, and throws IndexOutOfBoundsException if none has
     * been shown.
     */
    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }
}

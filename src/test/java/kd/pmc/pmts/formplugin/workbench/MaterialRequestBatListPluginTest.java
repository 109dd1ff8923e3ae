package kd.pmc.pmts.formplugin.workbench;

import static kd.pmc.pmts.MaterialData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.MaterialData;

/** The batch material requirement list (pmts_materialreqlistbat). */
class MaterialRequestBatListPluginTest {
    private MaterialData data;
    private long single;
    private long bat;
    private ListView list;

    @BeforeEach
    void open() {
        data = new MaterialData();
        single = data.bill("MR001");
        // Later tests depend on this row order: the contract line row shows seq 2, the order line
        // row shows 1 and the unsourced quantity row shows 0.
        bat = data.batBill("B001", row("singlebill", single, "sourcetype", "A", "sourceentryid", data.contractLine2),
                row("sourcetype", "B", "sourceentryid", data.orderLine), row("quantity", 1));
        list = Host.openList("pmts_materialreqlistbat", null);
    }

    @Test
    void offsetLogOpensTheLogsOfTheSelectedBillsSingleBills() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pmts_pmroffsetlog");
        // This log's offset entry points at the single bill, not the batch bill, so the lookup
        // must go from the batch rows to their single bills.
        log.getDynamicObjectCollection("offsetentry").addNew().set("offsetbillid", single);
        SaveServiceHelper.save(new DynamicObject[] {log});
        // This second log has no offset entry, so it must stay out of the shown list.
        MaterialData.save("pmts_pmroffsetlog", "billno", "other");
        list.selectRows(bat);
        list.clickItem("queryoslog");
        ListView logs = (ListView) list.getShownForms().get(0);
        ListShowParameter p = (ListShowParameter) logs.getFormShowParameter();
        assertEquals("pmts_pmroffsetlog", p.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        // Only the log that references the single bill is listed, which shows the filter matches
        // on offsetbillid.
        assertEquals(Collections.singletonList(log.getPkValue()), logs.getRowPks());
    }

    @Test
    void offsetLogNeedsASelectedBill() {
        list.clickItem("queryoslog");
        // With nothing selected the click only reports a message and opens no form.
        assertEquals("请选择需要查询冲减日志的数据。", list.getMessages().get(0));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void rowsShowTheSourceLineNumbers() {
        List<Object> seqs = new ArrayList<>();
        for (DynamicObject r : list.getData()) {
            seqs.add(r.get("entryentity.sourceseq"));
        }
        // The list has one row per batch entry, in entry order, and every row carries the batch
        // bill's own primary key.
        assertEquals(Arrays.asList((Object) 2, 1, 0), seqs);
        assertEquals(Arrays.asList((Object) bat, bat, bat), list.getRowPks());
    }
}

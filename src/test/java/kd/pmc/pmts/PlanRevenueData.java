package kd.pmc.pmts;

import static kd.pmc.pmrp.RiskData.save;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds the plan revenue screens' data on a fresh host: project P001 with WBS W-01 and W-02, sales
 * contract CT-001 (limit 10000; gear in boxes of 10 pcs at 100 a box, entry total 2000) and sales
 * order SO-001 (limit 3000; bolts in pcs at 30, entry total 3000). Audited requirements: W-01 has
 * 50 pcs + 2 boxes of gear on the contract and 40 pcs of bolts on the order; W-02 has 30 pcs of
 * gear on the contract. The tree so built: W-01 1900 (contract 700, order 1200), W-02 300
 * (contract 300, order 0).
 */
public class PlanRevenueData {
    public static final Date START = new Date(1735689600000L);
    public static final Date END = new Date(1767139200000L);
    public long project;
    public long wbs1;
    public long wbs2;
    public long contract;
    public long order;
    public long pcs;
    public long box;
    public long gear;
    public long bolt;
    public long gearPlan;

    public PlanRevenueData() {
        Host.reset();
        long currency = save("bd_currency", "number", "CNY", "amtprecision", 2);
        for (String form : new String[] {"pmts_wbs", "conm_salcontract", "sm_salorder", "bd_material"}) {
            save("bos_entityobject", "number", form);
        }
        save("bos_billtype", "number", "CT-STD", "billformid", "conm_salcontract", "isdefault", true);
        save("bos_billtype", "number", "SO-STD", "billformid", "sm_salorder", "isdefault", true);
        pcs = save("bd_measureunits", "number", "PCS", "precision", 0);
        box = save("bd_measureunits", "number", "BOX", "precision", 2);
        gear = save("bd_material", "number", "MAT-GEAR", "name", "Gear", "baseunit", pcs);
        bolt = save("bd_material", "number", "MAT-BOLT", "name", "Bolt", "baseunit", pcs);
        save("bd_multimeasureunit", "materialid", gear, "measureunitid", box, "numerator", 10, "denominator", 1);
        contract = document("conm_salcontract", "CT-001", 10000, gear, box, 100, 2000);
        order = document("sm_salorder", "SO-001", 3000, bolt, pcs, 30, 3000);
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("pmpd_project");
        p.set("number", "P001");
        p.set("currency", currency);
        p.set("expstartdate", START);
        p.set("expfinshdate", END);
        source(p, "A", contract, "CT-001", "Contract one");
        source(p, "B", order, "SO-001", "Order one");
        SaveServiceHelper.save(new DynamicObject[] {p});
        project = (Long) p.getPkValue();
        wbs1 = save("pmts_wbs", "number", "W-01", "name", "Design", "projectnum", project);
        wbs2 = save("pmts_wbs", "number", "W-02", "name", "Build", "projectnum", project);
        gearPlan = gear;
        long boltPlan = bolt;
        requirement("C", wbs1, "A", contract, gearPlan, pcs, 50);
        requirement("C", wbs1, "A", contract, gearPlan, box, 2);
        requirement("C", wbs1, "B", order, boltPlan, pcs, 40);
        requirement("C", wbs2, "A", contract, gearPlan, pcs, 30);
        requirement("A", wbs2, "B", order, boltPlan, pcs, 10);
    }

    private static void source(DynamicObject project, String type, long billId, String no, String name) {
        DynamicObject row = project.getDynamicObjectCollection("demandsourceentry").addNew();
        row.set("demandsourcetype", type);
        row.set("demandsourcebillid", billId);
        row.set("demandbillno", no);
        row.set("demandbillname", name);
    }

    private static long document(String entity, String no, int total, long material, long unit, int price, int amount) {
        DynamicObject doc = BusinessDataServiceHelper.newDynamicObject(entity);
        doc.set("billno", no);
        doc.set("totalallamount", total);
        DynamicObject entry = doc.getDynamicObjectCollection("billentry").addNew();
        entry.set("material", material);
        entry.set("unit", unit);
        entry.set("priceandtax", price);
        entry.set("amountandtax", amount);
        SaveServiceHelper.save(new DynamicObject[] {doc});
        return (Long) doc.getPkValue();
    }

    private static void requirement(String status, long wbs, String type, long billId, long plan, long unit, int qty) {
        save("pmts_materialreqlist", "billstatus", status, "wbs", wbs, "sourcetype", type, "sourcebillid", billId,
                "materialplan", plan, "baseunit", unit, "quantity", qty);
    }

    /** A new plan revenue bill opened for the project as the workbench opens it. */
    public FormView openForProject() {
        Map<String, Object> params = new HashMap<>();
        params.put("projectid", String.valueOf(project));
        params.put("lockProject", "true");
        return Host.openForm("pmts_planrevenue", params);
    }

    /** The index of the entry row of this node type whose reid is given, under the parent row (0: any). */
    public static int row(FormView bill, String nodeType, long reid, long parentRowId) {
        for (int i = 0; i < bill.getModel().getEntryRowCount("pmts_planrevenue_e"); i++) {
            DynamicObject r = bill.getModel().getEntryRowEntity("pmts_planrevenue_e", i);
            if (nodeType.equals(r.getString("nodetype")) && r.getLong("reid") == reid
                    && (parentRowId == 0 || r.getLong("pid") == parentRowId)) {
                return i;
            }
        }
        return -1;
    }

    public static DynamicObject entry(FormView bill, int row) {
        return bill.getModel().getEntryRowEntity("pmts_planrevenue_e", row);
    }

    public static BigDecimal revenue(FormView bill, int row) {
        return entry(bill, row).getBigDecimal("planrevenue");
    }
}

/*
 * Seeds a fresh host for the material requirement tests and exposes the ids as public fields. Its
 * static save and set helpers store rows from field name, value pairs. The constructor order
 * matters: units come before materials because material() reads pcs, and the project and materials
 * come before the contract and order, whose lines use them. bill and batBill add status A
 * requirements of the main project on demand. day gives the January 2024 dates used for plan and
 * delivery dates.
 */
package kd.pmc.pmts;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds the material requirement screens through the platform API on a fresh host: a project on a
 * January 2024 calendar (weekends off), its WBS and task with plan dates, organisations with their
 * functions, materials, a requirement type and the project's contract and sales order lines.
 */
public class MaterialData {
    /**
     * Fixed id of the main org, which the project, the requirement type and every bill made here
     * use.
     */
    public final long org = 100000L;
    public long accOrg;
    public long shipOrg;
    public long recvOrg;
    public long produceOrg;
    public long calendar;
    public long userA;
    public long userB;
    public long project;
    public long otherProject;
    public long wbs;
    public long otherWbs;
    public long task;
    public long pcs;
    public long box;
    public long madeMaterial;
    public long boughtMaterial;
    public long draftMaterial;
    public long requireType;
    public long contract;
    public long contractLine;
    public long contractLine2;
    public long order;
    public long orderLine;

    public MaterialData() {
        Host.reset();
        save("bos_org", "id", org, "number", "ORG", "name", "Main org", "functions", "01");
        accOrg = save("bos_org", "number", "ACC", "name", "Accounting org", "functions", "02,04,05,10");
        shipOrg = save("bos_org", "number", "SHIP", "name", "Shipping org", "functions", "05");
        recvOrg = save("bos_org", "number", "RECV", "name", "Receiving org", "functions", "02");
        produceOrg = save("bos_org", "number", "PROD", "name", "Production org", "functions", "04");
        // Two org relations: shipping to receiving, and accounting to production, each stored with
        // the function codes of both sides.
        save("bos_orgrelation", "fromorg", shipOrg, "fromfunction", "05", "toorg", recvOrg, "tofunction", "02");
        save("bos_orgrelation", "fromorg", accOrg, "fromfunction", "10", "toorg", produceOrg, "tofunction", "04");
        calendar = calendar();
        userA = save("bos_user", "number", "U1", "name", "Ann");
        userB = save("bos_user", "number", "U2", "name", "Bob");
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("pmpd_project");
        set(p, "number", "P001", "pjcale", calendar, "createorg", org);
        // Only userA is on the project's team.
        p.getDynamicObjectCollection("team").addNew().set("user", userA);
        SaveServiceHelper.save(new DynamicObject[] {p});
        project = (Long) p.getPkValue();
        otherProject = save("pmpd_project", "number", "P002", "pjcale", calendar, "createorg", org);
        // WBS 1 is planned for 8 to 26 January, and task 1 for 10 to 19 January, inside it.
        wbs = save("pmts_wbs", "number", "W1", "projectnum", project, "accountingorg", accOrg,
                "planstartdate", day(8), "planenddate", day(26));
        // otherWbs belongs to the same main project as wbs, not to otherProject.
        otherWbs = save("pmts_wbs", "number", "W2", "projectnum", project);
        task = save("pmts_task", "number", "T1", "projectnum", project, "wbs", wbs, "reqtimetype", "A",
                "planstartdate", day(10), "planenddate", day(19));
        // The units must exist before the material calls below, which read pcs as their base unit.
        pcs = save("bd_measureunits", "number", "PCS");
        box = save("bd_measureunits", "number", "BOX");
        // The made and bought materials have status C. The draft material has status A and the
        // same attribute as the bought one.
        madeMaterial = material("M-MADE", "10030", "C");
        boughtMaterial = material("M-BOUGHT", "10040", "C");
        draftMaterial = material("M-DRAFT", "10040", "A");
        // Only the bought material gets box as an extra unit.
        save("bd_multimeasureunit", "materialid", boughtMaterial, "measureunitid", box);
        requireType = save("bd_requiretype", "number", "RT1", "status", "C", "enable", true, "createorg", org,
                "defaultbilltype", "pmts_materialreqlist", "defaultmaterialattr", "10040");
        DynamicObject c = sourceBill("conm_salcontract", "C001", "1");
        contract = (Long) c.getPkValue();
        // Lines keep their add order: index 0 holds the bought material and index 1 the made
        // material.
        contractLine = (Long) c.getDynamicObjectCollection("billentry").get(0).getPkValue();
        contractLine2 = (Long) c.getDynamicObjectCollection("billentry").get(1).getPkValue();
        DynamicObject o = sourceBill("sm_salorder", "SO001", "0");
        order = (Long) o.getPkValue();
        orderLine = (Long) o.getDynamicObjectCollection("billentry").get(0).getPkValue();
    }

    /** 2024-01-<d>, midnight. */
    public static Date day(int d) {
        Calendar c = Calendar.getInstance();
        // clear() zeros every field, including the time of day and the milliseconds, so equal days
        // give equal Dates. Calendar is lenient, so day(32) gives 1 February.
        c.clear();
        c.set(2024, Calendar.JANUARY, d);
        return c.getTime();
    }

    private long calendar() {
        DynamicObject cal = BusinessDataServiceHelper.newDynamicObject("mpdm_calendar");
        set(cal, "number", "CAL-2024-01", "startdate", day(1), "enddate", day(31));
        // Adds one date row for each January day. 1 January 2024 is a Monday, so day 6 (Saturday)
        // gets type 4 and day 8 (Monday) gets type 1.
        for (int d = 1; d <= 31; d++) {
            Calendar c = Calendar.getInstance();
            c.setTime(day(d));
            int weekday = c.get(Calendar.DAY_OF_WEEK);
            set(cal.getDynamicObjectCollection("dateentry").addNew(), "workdate", day(d),
                    "datetype", weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY ? "4" : "1");
        }
        SaveServiceHelper.save(new DynamicObject[] {cal});
        return (Long) cal.getPkValue();
    }

    private long material(String number, String attr, String status) {
        long id = save("bd_material", "number", number, "baseunit", pcs, "status", status, "enable", true);
        DynamicObject m = BusinessDataServiceHelper.loadSingle(id, "bd_material");
        // masterid is set to the material's own id, which is known only after the first save.
        m.set("masterid", id);
        SaveServiceHelper.save(new DynamicObject[] {m});
        // A plan row with the same number, pointing at the material through masterid and carrying
        // the given attribute.
        save("mpdm_materialplan", "number", number, "masterid", id, "materialattr", attr);
        return id;
    }

    /**
     * Saves a status C bill of the project with two lines: 5 pcs of the bought material due 15
     * January, and 2 pcs of the made material due 22 January. shipmentInvoice is copied onto both
     * lines, and the bill is returned so the caller can read the line keys.
     */
    private DynamicObject sourceBill(String entity, String billNo, String shipmentInvoice) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        set(bill, "billno", billNo, "billstatus", "C", "project", project);
        set(bill.getDynamicObjectCollection("billentry").addNew(), "material", boughtMaterial, "unit", pcs,
                "qty", new BigDecimal("5"), "deliverydate", day(15), "shipmentinvoice", shipmentInvoice);
        set(bill.getDynamicObjectCollection("billentry").addNew(), "material", madeMaterial, "unit", pcs,
                "qty", new BigDecimal("2"), "deliverydate", day(22), "shipmentinvoice", shipmentInvoice);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /** A stored material requirement of the project in status A; more fields as name, value pairs. */
    public long bill(String billNo, Object... fieldsAndValues) {
        // The defaults are set before the caller's pairs, so a pair for the same field overrides
        // them. For example, billstatus C makes the bill status C.
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("pmts_materialreqlist");
        set(b, "billno", billNo, "billstatus", "A", "org", org, "project", project);
        set(b, fieldsAndValues);
        SaveServiceHelper.save(new DynamicObject[] {b});
        return (Long) b.getPkValue();
    }

    /**
     * A stored batch material requirement of the project in status A; one entry row per map of
     * field name to value.
     */
    @SafeVarargs
    public final long batBill(String billNo, java.util.Map<String, Object>... rows) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("pmts_materialreqlistbat");
        set(b, "billno", billNo, "billstatus", "A", "org", org, "project", project);
        for (java.util.Map<String, Object> row : rows) {
            DynamicObject r = b.getDynamicObjectCollection("entryentity").addNew();
            // Each map entry becomes a field of its row, in the map's order.
            row.forEach(r::set);
        }
        SaveServiceHelper.save(new DynamicObject[] {b});
        return (Long) b.getPkValue();
    }

    /** A map of the given name, value pairs (an entry row for batBill). */
    public static java.util.Map<String, Object> row(Object... fieldsAndValues) {
        // LinkedHashMap keeps the pairs in the given order, and a repeated name keeps its last
        // value.
        java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }

    /** Turns on the manufacturing parameter that makes WBS, task and shipping org mandatory. */
    public void wtoMustInput() {
        // Each call saves a new parameter row.
        save("mpdm_manusysparam", "wtomustinput", true);
    }

    public static long save(String entity, Object... fieldsAndValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        set(o, fieldsAndValues);
        SaveServiceHelper.save(new DynamicObject[] {o});
        // The primary key is read only after the save.
        return (Long) o.getPkValue();
    }

    public static void set(DynamicObject o, Object... fieldsAndValues) {
        // Reads the pairs two at a time. An odd count throws ArrayIndexOutOfBoundsException, and a
        // name that is not a String throws ClassCastException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            o.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
    }
}

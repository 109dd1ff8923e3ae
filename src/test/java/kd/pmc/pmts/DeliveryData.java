package kd.pmc.pmts;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds the project delivery workbench on the material requirement data: the project's contract and
 * order as demand sources, field-transfer templates for the three entry pages (requirements joined
 * to their sales-out lines, pick-out and sales-out lines) and helpers for bills dated from today.
 */
public class DeliveryData {
    public static final long PICK_OUT = 2442776833998044160L;
    public static final long SALE_OUT = 2444350128325150720L;
    public static final String MATREQ = "pmts_prjd_matreq_entry";
    public static final String PICKOUT = "pmts_prjd_pickout_entry";
    public static final String SALEOUT = "pmts_prjd_saleout_entry";
    private static final String[] KEYS = {"srcbillnumber", "srcbillid", "srcbillentryid"};

    public final MaterialData m = new MaterialData();

    public DeliveryData() {
        DynamicObject p = BusinessDataServiceHelper.loadSingle(m.project, "pmpd_project");
        MaterialData.set(p.getDynamicObjectCollection("demandsourceentry").addNew(), "demandsourcetype", "A",
                "demandbillno", "C001", "demandsourcebillid", m.contract);
        MaterialData.set(p.getDynamicObjectCollection("demandsourceentry").addNew(), "demandsourcetype", "B",
                "demandbillno", "SO001", "demandsourcebillid", m.order);
        SaveServiceHelper.save(new DynamicObject[] {p});
        template("T1", "pmts_materialreqlist", MATREQ, "src", "project", "project", "materialid", "materialplan",
                "srcbillnumber", "sourcebillno", "srcbillid", "sourcebillid", "srcbillentryid", "sourceentryid",
                "assbillnumber", "billno", "assbillid", "id", "assbillentryid", "id", "shipdate", "shipdate",
                "assentrdeliverbaseqtydown", "planshipqty", "shipqty", "quantity");
        template("T2", "im_saloutbill", MATREQ, "tar", "project", "billentry.project",
                "srcbillnumber", "billentry.srcbillnumber", "srcbillid", "billentry.srcbillid",
                "srcbillentryid", "billentry.srcbillentryid", "deliveryqty", "billentry.qty");
        for (String[] page : new String[][] {{PICKOUT, "im_materialreqoutbill"}, {SALEOUT, "im_saloutbill"}}) {
            template("T-" + page[0], page[1], page[0], "src", "project", "billentry.project",
                    "materialid", "billentry.materialmasterid", "srcbillnumber", "billno", "srcbillid", "id",
                    "srcbillentryid", "billentry.id", "qty", "billentry.qty");
        }
    }

    /** Today plus some days, as the date fields hold it. */
    public static Date day(int plus) {
        return Date.valueOf(LocalDate.now().plusDays(plus));
    }

    /** A field-transfer template for an entry page: target field, source field pairs, plus page and data type. */
    public long template(String number, String src, String page, String datatype, String... destSrc) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("mpdm_fieldtransfer");
        MaterialData.set(t, "number", number, "name", number, "srcbill", entity(src), "destbill", entity(page));
        MaterialData.set(t.getDynamicObjectCollection("entryentity").addNew(), "destentityflag", "match_entrymd_page",
                "fieldtype", "1", "calculateexc", "\"" + page + "\"");
        MaterialData.set(t.getDynamicObjectCollection("entryentity").addNew(), "destentityflag", "entryentity.datatype",
                "fieldtype", "1", "calculateexc", datatype);
        for (int i = 0; i < destSrc.length; i += 2) {
            MaterialData.set(t.getDynamicObjectCollection("entryentity").addNew(), "destentityflag",
                    "entryentity." + destSrc[i], "fieldtype", "0", "sourcefieldflag", destSrc[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {t});
        return (Long) t.getPkValue();
    }

    private static long entity(String number) {
        List<DynamicObject> found = kd.bos.host.Store.get().find("bos_entityobject",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", number)});
        return found.isEmpty() ? MaterialData.save("bos_entityobject", "number", number) : (Long) found.get(0).getPkValue();
    }

    /** An audited requirement of the project shipping today: 10 of the bought material from the contract line. */
    public long requirement(String billNo, String shipType, Object... more) {
        long id = m.bill(billNo, "billstatus", "C", "shiptype", shipType, "materialplan", m.boughtMaterial,
                "shipdate", day(0), "planshipqty", new BigDecimal("10"), "quantity", new BigDecimal("10"),
                "sourcetype", "A", "sourcebillid", m.contract, "sourcebillno", "C001", "sourceentryid", m.contractLine);
        DynamicObject b = BusinessDataServiceHelper.loadSingle(id, "pmts_materialreqlist");
        MaterialData.set(b, more);
        SaveServiceHelper.save(new DynamicObject[] {b});
        return id;
    }

    /** An audited outbound bill of a business type dated today, one line of the project; header fields as pairs. */
    public long outBill(String entity, String billNo, long bizType, long material, String qty, Object... header) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject(entity);
        MaterialData.set(b, "billno", billNo, "billstatus", "C", "biztype", bizType, "biztime", day(0));
        MaterialData.set(b, header);
        MaterialData.set(b.getDynamicObjectCollection("billentry").addNew(), "project", m.project,
                "materialmasterid", material, "qty", new BigDecimal(qty));
        SaveServiceHelper.save(new DynamicObject[] {b});
        return (Long) b.getPkValue();
    }

    /** A sales-out line shipping part of a requirement. */
    public void shipped(long requirement, String billNo, String qty) {
        long id = outBill("im_saloutbill", "SAL-" + billNo, SALE_OUT, m.boughtMaterial, qty);
        DynamicObject b = BusinessDataServiceHelper.loadSingle(id, "im_saloutbill");
        Object[] values = {billNo, requirement, requirement};
        for (int i = 0; i < KEYS.length; i++) {
            b.getDynamicObjectCollection("billentry").get(0).set(KEYS[i], values[i]);
        }
        SaveServiceHelper.save(new DynamicObject[] {b});
    }

    /** The delivery workbench as opened; its sale page is shown. */
    public static FormView workbench() {
        return Host.openForm("pmts_prjdeliverywork", null);
    }

    /** The delivery page of a workbench tab (the tab selected when not shown yet). */
    public static FormView page(FormView workbench, String tab) {
        ((Tab) workbench.getControl("tabap")).select(tab);
        for (FormView v : workbench.getShownForms()) {
            if (tab.equals(v.getFormShowParameter().getOpenStyle().getTargetKey())) {
                return v;
            }
        }
        return null;
    }

    /** The entry page shown last in a delivery page. */
    public static FormView entry(FormView page) {
        List<FormView> shown = page.getShownForms();
        return shown.get(shown.size() - 1);
    }
}

package kd.pmc.pmts.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料需求清单来源单据工具类：来源类型 A 为销售合同（conm_salcontract），B 为销售订单（sm_salorder），
 * 需求来源为其分录 billentry 的行（material、unit、qty、deliverydate、shipmentinvoice）。
 */
public class MaterialRequestListHelper {
    private static final String LINES = "billentry";
    /** Action id prefix of the source-line lookups; the colon is full-width as the callers compare. */
    private static final String ACTION_PREFIX = "sourcetype\uff1a";

    /** The source bill entity of a source type: A contract, B sales order, else null. */
    public static String getSourceBillEntity(Object sourceType) {
        if ("A".equals(sourceType)) {
            return "conm_salcontract";
        }
        return "B".equals(sourceType) ? "sm_salorder" : null;
    }

    /** Per source line id: sourcebillid, sourcebillno and sourceseq (the line's seq); empty when none. */
    public static Map<Long, Map<String, Object>> querySourceBillInfoByType(String sourceType, List<Long> sourceEntryIds) {
        Map<Long, Map<String, Object>> infos = new HashMap<>();
        String entity = getSourceBillEntity(sourceType);
        if (entity == null || sourceEntryIds == null || sourceEntryIds.isEmpty()) {
            return infos;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "id, billno, billentry.id as entryid, billentry.seq as seq",
                new QFilter(LINES + ".id", "in", sourceEntryIds).toArray())) {
            Map<String, Object> info = new HashMap<>();
            info.put("sourcebillid", row.getLong("id"));
            info.put("sourcebillno", row.getString("billno"));
            info.put("sourceseq", row.get("seq"));
            infos.put(row.getLong("entryid"), info);
        }
        return infos;
    }

    public static void showContractF7DemandSource(Map<String, Object> param) {
        showDemandSource(param, "A");
    }

    public static void showSaleOrderF7DemandSource(Map<String, Object> param) {
        showDemandSource(param, "B");
    }

    /** The project's audited source bills as a one-pick lookup on the view; the pick returns to callBackListener. */
    private static void showDemandSource(Map<String, Object> param, String sourceType) {
        IFormView view = (IFormView) param.get("view");
        DynamicObject project = (DynamicObject) param.get("project");
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        lookup.setBillFormId(getSourceBillEntity(sourceType));
        lookup.setLookUp(true);
        lookup.setMultiSelect(false);
        lookup.getOpenStyle().setShowType(ShowType.Modal);
        lookup.getListFilterParameter().setFilter(new QFilter("project", "=", project.getPkValue())
                .and(new QFilter("billstatus", "=", "C")));
        lookup.setCloseCallBack(new CloseCallBack((String) param.get("callBackListener"), ACTION_PREFIX + sourceType));
        view.showForm(lookup);
    }

    /**
     * The picked source line as the requirement's source fields (quantity and planshipqty are the
     * line's quantity, shipdate its delivery date); null when nothing or no line was picked.
     */
    public static Map<String, Object> resolveSourceBillInfo(ListSelectedRowCollection rows, String actionId) {
        if (rows == null || rows.isEmpty() || actionId == null || !actionId.startsWith(ACTION_PREFIX)) {
            return null;
        }
        ListSelectedRow picked = rows.get(0);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(picked.getPrimaryKeyValue(),
                getSourceBillEntity(actionId.substring(ACTION_PREFIX.length())));
        if (bill == null || picked.getEntryPrimaryKeyValue() == null) {
            return null;
        }
        for (DynamicObject line : bill.getDynamicObjectCollection(LINES)) {
            if (String.valueOf(line.getPkValue()).equals(String.valueOf(picked.getEntryPrimaryKeyValue()))) {
                Map<String, Object> info = new HashMap<>();
                info.put("sourcebillno", bill.getString("billno"));
                info.put("sourcebillid", bill.getPkValue());
                info.put("sourceseq", line.get("seq"));
                info.put("sourceentryid", line.getPkValue());
                info.put("planshipqty", line.get("qty"));
                info.put("shipdate", line.getDate("deliverydate"));
                info.put("baseunit", line.getDynamicObject("unit"));
                info.put("quantity", line.get("qty"));
                info.put("materialplan", line.getDynamicObject("material"));
                info.put("shipmentinvoice", line.getString("shipmentinvoice"));
                return info;
            }
        }
        return null;
    }

    /** A line shipped against the sales invoice ("1") is a sales delivery (A), one shipped without it ("0") a project delivery (B). */
    public static String resolveShipTypeByShipmentInvoice(String shipmentInvoice) {
        if ("1".equals(shipmentInvoice)) {
            return "A";
        }
        return "0".equals(shipmentInvoice) ? "B" : null;
    }
}

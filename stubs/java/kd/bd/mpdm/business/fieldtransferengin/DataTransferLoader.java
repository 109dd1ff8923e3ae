// Stand-in for the manufacturing master data app's DataTransferLoader: loads a source bill's rows
// (one per entry row where the template maps entry fields) through a field-transfer template and
// gives them as maps keyed by the target entry's field names.
package kd.bd.mpdm.business.fieldtransferengin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataTransferLoader {
    private static final String ENTRY = "entryentity";
    private final String srcBillNumber;
    private DynamicObject transfer;

    public DataTransferLoader(String srcBillNumber, String destFormNumber) {
        this.srcBillNumber = srcBillNumber;
    }

    public void setBillFieldTransfer(DynamicObject transfer) {
        this.transfer = transfer;
    }

    /** The target entry fields the template maps. */
    public Set<String> getDestFields() {
        return new LinkedHashSet<>(TransferFieldUtils.entryFields(transfer, ENTRY));
    }

    /** The source rows matching the filters, mapped: field rows take the source value, the others their constant. */
    public List<Map<String, Object>> loadDestData(List<QFilter> filters) {
        List<DynamicObject> fieldRows = new ArrayList<>();
        Map<String, Object> constants = new HashMap<>();
        StringBuilder select = new StringBuilder();
        for (DynamicObject row : transfer.getDynamicObjectCollection(ENTRY)) {
            String dest = row.getString("destentityflag");
            if (dest == null || !dest.startsWith(ENTRY + ".")) {
                continue;
            }
            if (TransferFieldUtils.FIELD.equals(row.getString("fieldtype"))) {
                select.append(select.length() > 0 ? "," : "").append(row.getString("sourcefieldflag"))
                        .append(" as c").append(fieldRows.size());
                fieldRows.add(row);
            } else {
                String exp = row.getString("calculateexc");
                constants.put(dest.substring(ENTRY.length() + 1), exp == null ? null : exp.replace("\"", ""));
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject src : QueryServiceHelper.query(srcBillNumber, select.length() > 0 ? select.toString() : "id",
                filters.toArray(new QFilter[0]))) {
            Map<String, Object> mapped = new HashMap<>(constants);
            for (int i = 0; i < fieldRows.size(); i++) {
                mapped.put(fieldRows.get(i).getString("destentityflag").substring(ENTRY.length() + 1), src.get("c" + i));
            }
            out.add(mapped);
        }
        return out;
    }
}

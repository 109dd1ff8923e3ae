// Stand-in for the manufacturing master data app's TransferFieldUtils: reads the field-transfer
// templates (entity mpdm_fieldtransfer: source bill srcbill, target form destbill, mapping rows
// entryentity of destentityflag <- sourcefieldflag for field type "0", or the constant calculateexc
// for type "1") and the field names they map.
package kd.bd.mpdm.business.fieldtransferengin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TransferFieldUtils {
    public static final String ENTITY = "mpdm_fieldtransfer";
    /** Mapping row type: the target field takes the source field's value. */
    public static final String FIELD = "0";

    /** The templates whose target is the form (and whose source is the bill, when given), by id in number order. */
    public static Map<Object, DynamicObject> getFieldAssMap(String destNumber, String srcNumber) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("destbill.number", "=", destNumber));
        if (srcNumber != null) {
            filters.add(new QFilter("srcbill.number", "=", srcNumber));
        }
        List<DynamicObject> templates = Store.get().find(ENTITY, filters.toArray(new QFilter[0]));
        templates.sort((a, b) -> String.valueOf(a.getString("number")).compareTo(String.valueOf(b.getString("number"))));
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject t : templates) {
            map.put(t.getPkValue(), t);
        }
        return map;
    }

    /** The template's mapping rows of these field types, by target field (destentityflag). */
    public static Map<String, DynamicObject> getFieldObjMapByType(DynamicObject transf, Set<String> fieldTypes) {
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : transf.getDynamicObjectCollection("entryentity")) {
            if (fieldTypes.contains(row.getString("fieldtype"))) {
                map.put(row.getString("destentityflag"), row);
            }
        }
        return map;
    }

    /** The target fields of an entry the templates map, without the entry prefix. */
    public static Set<String> getFieldSet(List<DynamicObject> transfLst, String entryKey) {
        Set<String> fields = new LinkedHashSet<>();
        for (DynamicObject transf : transfLst) {
            fields.addAll(entryFields(transf, entryKey));
        }
        return fields;
    }

    /** The column names of a row meta, as a set the caller may change. */
    public static Set<String> getFieldSet(RowMeta rowMeta) {
        return new LinkedHashSet<>(java.util.Arrays.asList(rowMeta.getFieldNames()));
    }

    static Collection<String> entryFields(DynamicObject transf, String entryKey) {
        Set<String> fields = new LinkedHashSet<>();
        for (DynamicObject row : transf.getDynamicObjectCollection("entryentity")) {
            String dest = row.getString("destentityflag");
            if (dest != null && dest.startsWith(entryKey + ".")) {
                fields.add(dest.substring(entryKey.length() + 1));
            }
        }
        return fields;
    }
}

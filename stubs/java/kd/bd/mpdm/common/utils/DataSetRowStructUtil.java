// Stand-in for the manufacturing master data app's DataSetRowStructUtil: row metas from a form's
// entry fields and data sets built from rows given as maps.
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class DataSetRowStructUtil {
    /** The given fields that the form's entry has, as columns. */
    public static RowMeta getRowMeta(String formNumber, String entryKey, Set<String> fields) {
        DynamicObjectType rowType = EntityMetadataCache.getDataEntityType(formNumber).findEntry(entryKey)
                .getDynamicCollectionItemPropertyType();
        List<String> names = new ArrayList<>();
        for (String field : fields) {
            if (rowType.findProperty(field) != null) {
                names.add(field);
            }
        }
        return new RowMeta(names);
    }

    public static DataSet getBuildDataSet(String algoKey, RowMeta rowMeta, List<Map<String, Object>> rows) {
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        String[] names = rowMeta.getFieldNames();
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            builder.append(values);
        }
        return builder.build();
    }
}

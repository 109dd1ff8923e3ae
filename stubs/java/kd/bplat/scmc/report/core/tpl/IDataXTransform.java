// Stand-in for the report engine's transform contract: a step over the big table, run when it
// accepts the table's columns.
package kd.bplat.scmc.report.core.tpl;

import java.util.List;

import kd.bos.algox.DataSetX;

public interface IDataXTransform {
    boolean validFields(List<String> fields);

    DataSetX transform(DataSetX srcData);
}

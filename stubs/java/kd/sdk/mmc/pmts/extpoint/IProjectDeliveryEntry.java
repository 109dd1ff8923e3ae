// Stand-in for the manufacturing SDK's IProjectDeliveryEntry: the extension point of the project
// delivery entry pages (validation, source/target bill filters and data, entry packaging).
package kd.sdk.mmc.pmts.extpoint;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public interface IProjectDeliveryEntry {
    String getEntryPageNumber();

    void setValidMsg(String entryPageNumber, IFormView fv, StringBuilder sb);

    void setSrcBillQfilter(String entryPageNumber, IFormView fv, DynamicObject transf, List<QFilter> qfLst);

    void setSrcBillData(String entryPageNumber, DataSet srcDS);

    void setDestBillQfilter(String entryPageNumber, IFormView fv, DynamicObject transf, List<QFilter> qfLst);

    void setDestBillData(String entryPageNumber, DataSet destDS);

    void packageEntryData(String entryPageNumber, IDataModel dm, IFormView fv);
}

// Stand-in for the host platform's IDataModel: the data of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObject loadReferenceData(DynamicObjectType type, Object pk);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    IDataEntityProperty getProperty(String name);

    DynamicObjectCollection getEntryEntity(String entryName);

    int getEntryRowCount(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int row);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int row);

    int createNewEntryRow(String entryName);

    int insertEntryRow(String entryName, int row);

    int[] batchCreateNewEntryRow(String entryName, int count);

    void deleteEntryRows(String entryName, int[] rows);

    void deleteEntryRow(String entryName, int row);

    void deleteEntryData(String entryName);

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void beginInit();

    void endInit();

    void setItemValueByID(String name, Object id);

    void setItemValueByID(String name, Object id, int row);

    /** What changed since the data was loaded, created or last marked unchanged. */
    String getChangeDesc();
}

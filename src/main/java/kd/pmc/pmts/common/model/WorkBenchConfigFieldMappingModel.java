/*
 * Holds one field definition row of the workbench display configuration and the source fields it
 * maps to, as a plain bean. The field configuration page reads and writes it as JSON.
 * ProjectTreeBuildContext.setConfigInfo reads the same key names, fieldIndentif and fieldConfTag,
 * from an entity row's fieldmapping JSON to map columns to entity fields.
 */
package kd.pmc.pmts.common.model;

/**
 * 工作台字段显示配置：一行字段定义（pmts_wkbenchfield_def.fielddefentry）与它映射到的来源单据字段。
 * 字段配置界面以 JSON 读写本对象（属性名即 getter 名）。
 */
public class WorkBenchConfigFieldMappingModel {
    /** 字段标识 */
    private String fieldIndentif;
    /** 字段名称 */
    private String fieldName;
    /** 列宽 */
    private int colWidth;
    /** 来源单据字段的显示名称，多个以逗号分隔 */
    private String fieldConf;
    /** 来源单据字段的标识，多个以逗号分隔 */
    private String fieldConfTag;
    /** 字段定义分录 id */
    private Long fieldConfEntryId;
    /** 是否项目结构列 */
    private boolean projStruct;
    /** 字段定义分录的序号 */
    private int rowCount;

    /**
     * The empty constructor allows bean-style creation, with fields set afterwards through the
     * setters.
     */
    public WorkBenchConfigFieldMappingModel() {
    }

    /**
     * Arguments follow the field declaration order; nothing is checked.
     */
    public WorkBenchConfigFieldMappingModel(String fieldIndentif, String fieldName, int colWidth, String fieldConf,
                                            String fieldConfTag, Long fieldConfEntryId, boolean projStruct, int rowCount) {
        this.fieldIndentif = fieldIndentif;
        this.fieldName = fieldName;
        this.colWidth = colWidth;
        this.fieldConf = fieldConf;
        this.fieldConfTag = fieldConfTag;
        this.fieldConfEntryId = fieldConfEntryId;
        this.projStruct = projStruct;
        this.rowCount = rowCount;
    }

    public String getFieldIndentif() {
        return fieldIndentif;
    }

    public void setFieldIndentif(String fieldIndentif) {
        this.fieldIndentif = fieldIndentif;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getColWidth() {
        return colWidth;
    }

    public void setColWidth(int colWidth) {
        this.colWidth = colWidth;
    }

    public String getFieldConf() {
        return fieldConf;
    }

    public void setFieldConf(String fieldConf) {
        this.fieldConf = fieldConf;
    }

    /**
     * This string is passed to the tree's field list unsplit; only the later comma join turns
     * several keys into separate selected fields.
     */
    public String getFieldConfTag() {
        return fieldConfTag;
    }

    public void setFieldConfTag(String fieldConfTag) {
        this.fieldConfTag = fieldConfTag;
    }

    public Long getFieldConfEntryId() {
        return fieldConfEntryId;
    }

    public void setFieldConfEntryId(Long fieldConfEntryId) {
        this.fieldConfEntryId = fieldConfEntryId;
    }

    /**
     * Uses the get prefix for a boolean, so bean-style property naming derives projStruct from it.
     */
    public boolean getProjStruct() {
        return projStruct;
    }

    public void setProjStruct(boolean projStruct) {
        this.projStruct = projStruct;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}

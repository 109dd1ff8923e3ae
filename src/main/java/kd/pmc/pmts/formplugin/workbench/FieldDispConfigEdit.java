/*
 * Edits the field display configuration in the entryentity grid and returns it to the calling form
 * as JSON. afterCreateNewData reads fieldConfigId, configModels and entityNumber from the custom
 * parameters. With saved models it merges them with the current pmts_wkbenchfield_def rows, builds
 * captions for each model's source-field tag and fills the grid. Without them it fills the grid
 * from the definition alone. Clicking entityfield opens a field picker whose callback writes the
 * row's caption and tag. On btok, beforeDoOperation requires a row flagged isprojstruct, and
 * afterDoOperation sends every row back to the parent.
 */
package kd.pmc.pmts.formplugin.workbench;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.utils.ObjectMapperUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.formplugin.gantt.OpenBillFieldUtil;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.pmc.pmts.common.model.WorkBenchConfigFieldMappingModel;

import org.apache.commons.collections4.CollectionUtils;

public class FieldDispConfigEdit extends AbstractFormPlugin {
    private static final String SYSTEM_TYPE = "mmc-pmts-formplugin";
    private static final Log logger = LogFactory.getLog(WorkBenchConfigPlanEdit.class);
    private static final String prop = "prop";
    /**
     * The operation key that beforeDoOperation and afterDoOperation act on.
     */
    public static final String BTOK = "btok";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit entityFieldEdit = this.getView().getControl("entityfield");
        // The null check lets forms that lack the entityfield control still load, without click
        // handling.
        if (entityFieldEdit != null) {
            entityFieldEdit.addClickListener(this);
        }

    }


    /**
     * entityfield holds the readable caption and entityfieldprop the matching field tag, as
     * afterCreateNewData fills them. Clearing the tag on the changed row keeps an old tag from
     * staying paired with a new caption.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("entityfield".equals(name)) {
            this.getModel().setValue("entityfieldprop", null, e.getChangeSet()[0].getRowIndex());
        }

    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals("entityfield", key)) {
            // The picker lists fields of the bill in srcbills. Its callback id "entityfield" is
            // what closedCallBack matches on.
            OpenBillFieldUtil.openBillFieldList("entryentity", "srcbills", "false", this.getView(), new CloseCallBack(this, "entityfield"), Boolean.FALSE);
        }

    }

    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // fieldConfigId must be present as a numeric string; missing or non-numeric text throws
        // NumberFormatException before anything is loaded.
        Long fieldConfigId = Long.parseLong((String)customParams.get("fieldConfigId"));
        String configModelStr = (String)customParams.get("configModels");
        // srcbills is set first because the caption step below reads it back as a DynamicObject to
        // find the source bill's metadata.
        this.getModel().setValue("srcbills", this.getView().getFormShowParameter().getCustomParam("entityNumber"));
        if (StringUtils.isNotBlank(configModelStr)) {
            try {
                // If the JSON fails to parse, the exception is only logged at warn level and the
                // grid stays empty, though srcbills is already set.
                List<WorkBenchConfigFieldMappingModel> models = ObjectMapperUtils.getMapper(false).readValue(configModelStr, new TypeReference<List<WorkBenchConfigFieldMappingModel>>() {
                });
                // Merging runs before captions are built, so removed entries get no caption.
                // Entries newly added from the definition have a blank tag and end up with an
                // empty caption.
                this.updateModels(models, fieldConfigId);
                DynamicObject srcbills = (DynamicObject)this.getModel().getValue("srcbills");
                if (srcbills != null) {
                    MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcbills.getString("number"));
                    Iterator<WorkBenchConfigFieldMappingModel> modelIter = models.iterator();

                    while(modelIter.hasNext()) {
                        WorkBenchConfigFieldMappingModel model = modelIter.next();
                        String fieldConfTag = model.getFieldConfTag();
                        String fieldCaption = "";
                        // A blank tag yields an empty caption rather than null.
                        if (StringUtils.isNotBlank(fieldConfTag)) {
                            // A tag may name several fields separated by commas. Each field gets
                            // its full caption from the source bill's metadata, and the captions
                            // are joined by commas.
                            if (fieldConfTag.contains(",")) {
                                StringBuilder fieldCaptionStr = new StringBuilder();
                                String[] fields = fieldConfTag.split("\\,");

                                for(int i = 0; i < fields.length; ++i) {
                                    String field = fields[i];
                                    fieldCaptionStr.append(BillFieldEntityHelper.buildPropFullCaption(srcbillMainType, field)).append(",");
                                }

                                // Drops the trailing comma. Example: tag "a,b" builds "CapA,CapB,"
                                // and is cut to "CapA,CapB".
                                fieldCaption = fieldCaptionStr.substring(0, fieldCaptionStr.length() - 1);
                            } else {
                                fieldCaption = BillFieldEntityHelper.buildPropFullCaption(srcbillMainType, fieldConfTag);
                            }
                        }

                        model.setFieldConf(fieldCaption);
                    }
                }

                // Runs whether or not srcbills was found; without it the models keep their
                // deserialized fieldConf values.
                this.loadDataFromSaved(models);
            } catch (JsonProcessingException jsonProcessingException) {
                logger.warn("FieldDispConfigEdit#afterCreateNewData fail:" + jsonProcessingException.getMessage(), jsonProcessingException);
            }
        } else {
            // Without saved models the grid gets only definition values; entityfield and
            // entityfieldprop stay empty until the user picks a field.
            this.loadDataFromSearch(fieldConfigId);
        }

    }

    // Syncs saved models with the current field definition: drops entries no longer defined,
    // refreshes the rest, appends new entries and sorts by row sequence.
    private void updateModels(List<WorkBenchConfigFieldMappingModel> models, Long fieldConfigId) {
        List<WorkBenchConfigFieldMappingModel> configModels = this.loadModelsFromSearch(fieldConfigId);
        // Keyed by definition entry id; if two definition rows share an id, the later one wins.
        Map<Long, WorkBenchConfigFieldMappingModel> entryToModelMap = new HashMap(models.size());
        configModels.forEach((t) -> entryToModelMap.put(t.getFieldConfEntryId(), t));
        Iterator<WorkBenchConfigFieldMappingModel> iter = models.iterator();

        while(iter.hasNext()) {
            WorkBenchConfigFieldMappingModel model = iter.next();
            Long fieldConfEntryId = model.getFieldConfEntryId();
            WorkBenchConfigFieldMappingModel curModel = entryToModelMap.get(fieldConfEntryId);
            // A saved model whose entry no longer exists in the definition is dropped. A second
            // saved model with an already-matched id is dropped too, because the first match
            // removed that key.
            if (curModel == null) {
                iter.remove();
                continue;
            }

            // Definition values overwrite the saved ones, so only the picked source field
            // (fieldConfTag and fieldConf) survives from the saved JSON.
            model.setProjStruct(curModel.getProjStruct());
            model.setFieldName(curModel.getFieldName());
            model.setFieldIndentif(curModel.getFieldIndentif());
            model.setColWidth(curModel.getColWidth());
            model.setRowCount(curModel.getRowCount());
            // Removing matched keys leaves only definition entries that have no saved model, and
            // these are appended next.
            entryToModelMap.remove(fieldConfEntryId);
        }

        if (entryToModelMap.size() > 0) {
            models.addAll(entryToModelMap.values());
        }

        // Sorts by rowCount, which holds the definition's seq. This also puts the appended
        // entries, taken from a HashMap in no fixed order, into their proper places; the sort is
        // stable, so ties keep their list order.
        Collections.sort(models, new Comparator<WorkBenchConfigFieldMappingModel>() {
            public int compare(WorkBenchConfigFieldMappingModel o1, WorkBenchConfigFieldMappingModel o2) {
                return Integer.compare(o1.getRowCount(), o2.getRowCount());
            }
        });
    }

    private void loadDataFromSaved(List<WorkBenchConfigFieldMappingModel> models) {
        // Creates one row per model; model i is written to row index i.
        this.getModel().batchCreateNewEntryRow("entryentity", models.size());

        for(int index = 0; index < models.size(); ++index) {
            this.getModel().setValue("fieldindentif", models.get(index).getFieldIndentif(), index);
            this.getModel().setValue("fieldname", models.get(index).getFieldName(), index);
            this.getModel().setValue("colwidth", models.get(index).getColWidth(), index);
            this.getModel().setValue("fieldconfentryid", models.get(index).getFieldConfEntryId(), index);
            // The caption is written before its tag in each row: a caption change clears the tag
            // of its row (propertyChanged), which would wipe a tag written first.
            this.getModel().setValue("entityfield", models.get(index).getFieldConf(), index);
            this.getModel().setValue("entityfieldprop", models.get(index).getFieldConfTag(), index);
            this.getModel().setValue("isprojstruct", models.get(index).getProjStruct(), index);
        }

    }

    private List<WorkBenchConfigFieldMappingModel> loadModelsFromSearch(Long fieldConfigId) {
        List<WorkBenchConfigFieldMappingModel> result = new ArrayList(2);
        // The query flattens the header with its entries, giving one result row per fielddefentry
        // row. An unknown id yields no rows and an empty list.
        DynamicObjectCollection fieldDefColl = QueryServiceHelper.query("pmts_wkbenchfield_def", "id,fielddefentry,fielddefentry.id as entryid,fielddefentry.fieldindentif as fieldindentif,fielddefentry.fieldname as fieldname,fielddefentry.colwidth as colwidth,fielddefentry.isprojstruct as isprojstruct,fielddefentry.seq as seq", new QFilter[]{new QFilter("id", "=", fieldConfigId)});
        if (CollectionUtils.isNotEmpty(fieldDefColl)) {
            for(int index = 0; index < fieldDefColl.size(); ++index) {
                WorkBenchConfigFieldMappingModel model = new WorkBenchConfigFieldMappingModel();
                model.setFieldIndentif(fieldDefColl.get(index).getString("fieldindentif"));
                model.setFieldName(fieldDefColl.get(index).getString("fieldname"));
                model.setColWidth(fieldDefColl.get(index).getInt("colwidth"));
                model.setFieldConfEntryId(fieldDefColl.get(index).getLong("entryid"));
                model.setProjStruct(fieldDefColl.get(index).getBoolean("isprojstruct"));
                // The entry seq is stored as rowCount and later drives the sort in updateModels.
                model.setRowCount(fieldDefColl.get(index).getInt("seq"));
                result.add(model);
            }
        }

        return result;
    }

    /**
     * An empty definition leaves the grid unchanged.
     */
    private void loadDataFromSearch(Long fieldConfigId) {
        List<WorkBenchConfigFieldMappingModel> models = this.loadModelsFromSearch(fieldConfigId);
        if (CollectionUtils.isNotEmpty(models)) {
            this.getModel().batchCreateNewEntryRow("entryentity", models.size());

            for(int index = 0; index < models.size(); ++index) {
                this.getModel().setValue("fieldindentif", models.get(index).getFieldIndentif(), index);
                this.getModel().setValue("fieldname", models.get(index).getFieldName(), index);
                this.getModel().setValue("colwidth", models.get(index).getColWidth(), index);
                this.getModel().setValue("fieldconfentryid", models.get(index).getFieldConfEntryId(), index);
                this.getModel().setValue("isprojstruct", models.get(index).getProjStruct(), index);
            }
        }

    }


    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if (BTOK.equals(operateKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            Boolean hasprojStruct = Boolean.FALSE;
            // No rows at all counts the same as no flagged row. The loop does not stop at the
            // first match, but the outcome is the same.
            if (CollectionUtils.isNotEmpty(entryEntity)) {
                for(int i = 0; i < entryEntity.size(); ++i) {
                    DynamicObject rowObj = entryEntity.get(i);
                    if (rowObj.getBoolean("isprojstruct")) {
                        hasprojStruct = Boolean.TRUE;
                    }
                }
            }

            // Cancelling stops the btok operation, so nothing is returned to the parent until a
            // row is marked as project structure.
            if (!hasprojStruct) {
                this.getView().showTipNotification(ResManager.loadKDString("请维护项目结构。", "FieldDispConfigEdit_1", SYSTEM_TYPE, new Object[0]));
                args.setCancel(Boolean.TRUE);
            }
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if (BTOK.equals(opKey)) {
            List<WorkBenchConfigFieldMappingModel> configModels = this.getConfigModels();
            // The parent receives a JSON string of all current rows, including the source-field
            // caption and tag.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(configModels));
        }

    }

    /**
     * Builds one model per grid row, in grid order, with the row's seq passed as the row sequence.
     * An empty grid yields an empty list.
     */
    private List<WorkBenchConfigFieldMappingModel> getConfigModels() {
        List<WorkBenchConfigFieldMappingModel> models = new ArrayList(0);
        DynamicObjectCollection subEntryColl = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(subEntryColl)) {
            models = new ArrayList(subEntryColl.size());
            Iterator<DynamicObject> subEntryIter = subEntryColl.iterator();

            while(subEntryIter.hasNext()) {
                DynamicObject subObj = subEntryIter.next();
                WorkBenchConfigFieldMappingModel model = new WorkBenchConfigFieldMappingModel(subObj.getString("fieldindentif"), subObj.getString("fieldname"), subObj.getInt("colwidth"), subObj.getString("entityfield"), subObj.getString("entityfieldprop"), subObj.getLong("fieldconfentryid"), subObj.getBoolean("isprojstruct"), subObj.getInt("seq"));
                models.add(model);
            }
        }

        return models;
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A picker closed without a selection returns null and leaves the row untouched. Otherwise
        // setFieldProp resolves the returned string against srcbills and writes entityfield and
        // entityfieldprop.
        if ("entityfield".equals(actionId) && returnData != null) {
            OpenBillFieldUtil.setFieldProp((String)returnData, "entityfield", "entityfieldprop", "entryentity", this.getModel(), "srcbills");
        }

    }
}

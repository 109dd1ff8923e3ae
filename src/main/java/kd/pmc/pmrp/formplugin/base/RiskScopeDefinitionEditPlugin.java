/*
 * Edits a risk scope definition. Picking a risk parameter set (riskparaset) fills the entryentity
 * grid with that set's risk levels and colors, and sends matrix data to the pmrp_riskmatrixdiagram
 * custom control. Save and submit need a two-pass round trip. On the first pass, beforeDoOperation
 * cancels the operation and asks the diagram for its cells. The control answers through
 * customEvent "saveData". saveData checks the colors, stores the payload in the page cache and in
 * riskmatrixdiagramdata_tag, and re-invokes the operation. On that second pass the cached payload
 * is found and consumed. The page cache also holds the bound riskparaset id and the pending
 * operation key.
 */
package kd.pmc.pmrp.formplugin.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmrp.util.RiskParaSetUtils;
import kd.pmc.pmrp.util.RiskScopeDefinitionUtils;

/**
 * 风险范围定义编辑插件
 *
 */
public class RiskScopeDefinitionEditPlugin extends AbstractFormPlugin  implements BeforeF7SelectListener {

    /**
     * 数据绑定完成后方法
     * @param e e
     */
    @Override
    public void afterBindData(EventObject e) {
        // With an openSource parameter and existData false, the form only presets riskparaset from
        // the pmrp_riskparaset parameter and renders nothing. existData must then be present,
        // because unboxing a missing Boolean throws.
        Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
        String openSource = (String)paramsMap.get("openSource");
        if (openSource != null) {
            boolean isExist = (Boolean)paramsMap.get("existData");
            if (!isExist) {
                Long id = (Long)paramsMap.get("pmrp_riskparaset");
                this.getModel().setValue("riskparaset", id);
                // Clears the dirty flag so the preset value alone does not count as a user edit.
                this.getModel().setDataChanged(false);
                return ;
            }
        }

        DynamicObject riskParaSet = (DynamicObject)this.getModel().getValue("riskparaset");
        if (riskParaSet!=null){
            // The id bound at load time is cached so beforeRiskParaSetSelect keeps it listed in
            // the F7. Nothing else in this class updates this cache entry.
            this.getPageCache().put("riskparaset", riskParaSet.getString("id"));
        }
        // The grid is rebuilt from the set even on load. For a null set, riskParaSetChange hides
        // flexpanelap1 and returns null, so nothing is sent.
        Map<String, Object> htmlData = riskParaSetChange(null, riskParaSet,null,0,true);

        String riskMatrixDiagramData = (String)this.getModel().getValue("riskmatrixdiagramdata_tag");
        String status = (String)this.getModel().getValue("status");
        if (htmlData!=null && !htmlData.isEmpty()){
            // Saved diagram data is layered onto the generated matrix. The matrix is editable only
            // while status is "A".
            htmlData = RiskScopeDefinitionUtils.htmlAddBg(htmlData, riskMatrixDiagramData);
            if ("A".equals(status)){
                htmlData = RiskScopeDefinitionUtils.setEditable(htmlData, true);
            }else {
                htmlData = RiskScopeDefinitionUtils.setEditable(htmlData, false);
            }
            sendHtml(htmlData, "pmrp_riskmatrixdiagram");
        }

        // The grid rebuild and setValue calls above mark the model dirty. Resetting the flag means
        // merely opening a record leaves it unmodified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event){

        super.propertyChanged(event);
        if (event == null){
            return;
        }
        super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (StringUtils.isBlank(propertyName)) {
            return;
        }
        // Every ChangeData in the set is handled with the same field name.
        ChangeData[] changeDatas = event.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            propertyChanged(changeData, propertyName);
        }
    }

    private void propertyChanged(ChangeData changeData, String propertyName) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        DynamicObject dataEntity = changeData.getDataEntity();
        // The values are compared case-insensitively as strings, so an unchanged value counts as
        // no change. Re-selecting the same set therefore does not wipe and rebuild the grid.
        if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            return;
        }

        int rowIndex = changeData.getRowIndex();
         if (StringUtils.equalsIgnoreCase(propertyName, "riskparaset")) {
            // The diagram data is sent only when it is non-empty. A cleared set just leaves the
            // panel hidden.
            Map<String, Object> data = riskParaSetChange(oldObject, newObject, dataEntity, rowIndex,true);
            if (data!=null && !data.isEmpty()){
                sendHtml(data, "pmrp_riskmatrixdiagram");
            }
        }
    }

    /**
     * Always clears entryentity first. It hides flexpanelap1 and returns null when the new set is
     * null or has no entryentity2 rows. Otherwise it copies each level's name, explanation and
     * color value into a new row and then colors the grid. Diagram data is built and returned only
     * when interactive is true; saveData passes false to refresh the grid without resending.
     * interactive is a boxed Boolean, so null would throw on unboxing.
     */
    private Map<String, Object> riskParaSetChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex,Boolean interactive) {
        deleteEntryAllRow("entryentity");
        if (newObject==null){
            this.getView().setVisible(false,new String[]{"flexpanelap1"});
            return null;
        } else {
            this.getView().setVisible(true,new String[]{"flexpanelap1"});
        }
        DynamicObject riskParaSet = (DynamicObject)newObject;
        DynamicObjectCollection levels = riskParaSet.getDynamicObjectCollection("entryentity2");
        if (levels==null || levels.isEmpty()){
            this.getView().setVisible(false,new String[]{"flexpanelap1"});
            return null;
        }

        // Rows are created up front so setValue can address them by index i, which runs from 0 to
        // size-1 in source order.
        this.getModel().batchCreateNewEntryRow("entryentity", levels.size());
        int i = 0;
        for (DynamicObject entry:levels){
            this.getModel().setValue("riskgrade", entry.getString("risklevel.name"),i);
            this.getModel().setValue("riskgradeexplain", entry.getString("riskgradeexplain"),i);
            this.getModel().setValue("riskgradecolorval", entry.getString("riskgradecolorval"),i);
            i++;
        }
        updateColorFieldGrid("entryentity", "riskgradecolor", "riskgradecolorval");
        // Filling the grid is derived display, not a user edit, so the dirty flag is reset again.
        this.getModel().setDataChanged(false);
        if (interactive){
            return RiskScopeDefinitionUtils.getRiskMatrixDiagramForRiskParaSet(riskParaSet);
        }
        return null;
    }

    /**
     * Paints each row's colorField cell using the color string in that row's colorValField, as
     * both background and text color, so the cell shows as a plain swatch. Rows whose value is not
     * a String, or is empty, get white. For example, a riskgradecolorval of "#ff0000" gives a red
     * cell. Returns quietly when the grid control is absent; an empty entry sends no styles.
     */
    public void updateColorFieldGrid(String entryKey, String colorField,String colorValField){
        IFormView fv = this.getView();
        IDataModel dm = fv.getModel();

        EntryGrid entryGrid = fv.getControl(entryKey);
        if (entryGrid == null) {
            return;
        }

        DynamicObjectCollection rows = dm.getEntryEntity(entryKey);

        List<CellStyle> cells = new ArrayList<CellStyle>(rows.size());
        String defForeColor = "#ffffff";
        String defBackColor = "#ffffff";

        for (int i = 0; i < rows.size(); i++) {
            DynamicObject rowObj = rows.get(i);
            Object colorVal = rowObj.get(colorValField);
            CellStyle cell = getCellStyle(i, colorField);
            if(colorVal instanceof String&&!StringUtils.equals(String.valueOf(colorVal),"")) {
                cell.setBackColor((String)colorVal);
                cell.setForeColor((String)colorVal);
            } else {
                cell.setBackColor(defBackColor);
                cell.setForeColor(defForeColor);
            }
            cells.add(cell);
        }
        if(!cells.isEmpty()){
            entryGrid.setCellStyle(cells);
        }
    }
    private CellStyle getCellStyle(int rowIndex, String fieldKey) {
        CellStyle cell = new CellStyle();
        cell.setFieldKey(fieldKey);
        cell.setRow(rowIndex);
        return cell;
    }

    /**
     * Collects the indexes 0 to size-1 and deletes them in one call. An empty entry is left
     * untouched.
     */
    private void deleteEntryAllRow(String entryEntity) {
        // 移除全部行
        int size = this.getModel().getEntryRowCount(entryEntity);
        if (size == 0) {
            return;
        }
        int[] line = new int[size];
        for (int i = 0; i < size; i++) {
            line[i] = i;
        }
        this.getModel().deleteEntryRows(entryEntity,line);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit riskParaSet = this.getControl("riskparaset");
        // The listener is registered only when the field exists on the layout.
        if (riskParaSet!=null){
            riskParaSet.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control)evt.getSource();
        String key = con.getKey();
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();

        List<QFilter> qfilters = new ArrayList<>();
        if (StringUtils.equalsIgnoreCase(key, "riskparaset")){
            beforeRiskParaSetSelect(evt, qfilters);
        }

        // Only the riskparaset F7 collects filters. They are appended to any list filters already
        // present.
        if (!qfilters.isEmpty()){
            listShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
        }

    }

    private void beforeRiskParaSetSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        // Excludes every id returned by getRiskScopeToRiskParaSet except the cached current one,
        // and restricts to the record's createorg when one is set. remove is called on the
        // returned set, so it must accept changes.
        Set<Long> riskParaSetIds = RiskScopeDefinitionUtils.getRiskScopeToRiskParaSet();
        String riskParaSetId = this.getPageCache().get("riskparaset");
        if (riskParaSetId!=null){
            riskParaSetIds.remove(Long.parseLong(riskParaSetId));
        }

        DynamicObject createOrg = (DynamicObject)this.getModel().getValue("createorg");
        if (createOrg!=null){
            QFilter qFilterToOrg = new QFilter("createorg", "=", createOrg.getLong("id"));
            qfilters.add(qFilterToOrg);
        }
        qfilters.add(new QFilter("id", "not in", riskParaSetIds));
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e){
        super.beforeDoOperation(e);

        FormOperate formOperate = (FormOperate)e.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only save and submit are intercepted. A chosen parameter set whose status is not "C"
        // cancels the operation with a tip.
        if (StringUtils.equals(operateKey, "save") || StringUtils.equals(operateKey, "submit")){
            DynamicObject riskParaSet = (DynamicObject)this.getModel().getValue("riskparaset");
            if (riskParaSet!=null){
                DynamicObject storedParaSet = RiskParaSetUtils.getRiskParaSet(Long.parseLong(riskParaSet.getPkValue().toString()), "status");
                if (storedParaSet!=null && !"C".equals(storedParaSet.getString("status"))){
                    this.getView().showTipNotification(ResManager.loadKDString("请审核此风险矩阵方案后进行风险范围定义。",
                            "RiskScopeDefinitionEditPlugin_0", "mmc-pmts-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
            // A cached saveData entry marks the second pass. Only saveData writes it, after
            // validation. It is removed here so the next save starts the round trip again. The
            // operation key is cached so saveData knows which operation to re-run and which
            // wording to use.
            String data = this.getPageCache().get("saveData");
            this.getPageCache().put("operateKey", operateKey);

            // 首次保存时先向矩阵图控件请求数据，回传后再执行操作
            if (data == null){
                // An empty grid means the set has no levels, so there are no colors to check cells
                // against.
                DynamicObjectCollection gradeRows = this.getModel().getEntryEntity("entryentity");
                if (gradeRows==null || gradeRows.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("请维护完整的风险矩阵方案后，再进行风险范围定义。",
                            "RiskScopeDefinitionEditPlugin_1", "mmc-pmts-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }

                // The saveData action asks the diagram to post its cells back through customEvent.
                // The current operation is cancelled, and saveData re-runs it later.
                Map<String, Object> request = new HashMap<>(1);
                request.put("action", "saveData");
                CustomControl custCtl = this.getView().getControl("pmrp_riskmatrixdiagram");
                custCtl.setData(request);
                e.setCancel(true);
            }else {
                this.getPageCache().remove("saveData");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);

        // After any operation, tells the diagram whether it is editable, using the same status "A"
        // rule as afterBindData.
        String status = (String)this.getModel().getValue("status");
        Map<String, Object> message = new HashMap<>(2);
        message.put("action", "editableChange");
        if ("A".equals(status)){
            message.put("data", true);
            sendHtml(message, "pmrp_riskmatrixdiagram");
        }else {
            message.put("data", false);
            sendHtml(message, "pmrp_riskmatrixdiagram");
        }
    }




    @Override
    public void customEvent(CustomEventArgs e){
        super.customEvent(e);
        String ctlkey = e.getKey();
        String eArgs = e.getEventArgs();
        String eName = e.getEventName();
        // "clear" sends null to the control that raised the event. "saveData" carries the
        // diagram's JSON payload; its case has no break, but it falls only into default, which
        // does nothing.
        switch (eName){
            case "clear":
                sendHtml(null, ctlkey);
                break;
            case "saveData":
                saveData(eArgs);
            default:
                break;
        }
    }

    private void sendHtml(Map<String, Object> data, String key) {
        CustomControl custCtl = this.getView().getControl(key);
        custCtl.setData(data);
    }

    private void saveData(String data) {
        // Expects JSON with bg and prevBg. bg is a list of cells, each holding at least three
        // strings: two joined as the cell label, then a color. prevBg is a list of legend entries
        // with value (a color) and desc. If either list is missing or empty, the method returns
        // silently and the pending operation is never re-run.
        Map<String, Object> payload = (Map<String, Object>)SerializationUtils.fromJsonString(data, Map.class);

        List<List<String>> bgList = (List<List<String>>)payload.get("bg");
        List<Map<String, String>> prevBgList = (List<Map<String, String>>)payload.get("prevBg");
        if (bgList==null || bgList.isEmpty() || prevBgList==null || prevBgList.isEmpty()){
            return;
        }

        // preColorSet starts with every legend color and loses each color a cell uses. Whatever
        // remains are legend levels never placed on the matrix. allColorSet stays complete for
        // lookups.
        Set<String> preColorSet = new HashSet<>(prevBgList.size());
        Set<String> allColorSet = new HashSet<>(prevBgList.size());
        String operateKey = this.getPageCache().get("operateKey");

        for (Map<String, String> colorMap:prevBgList){
            preColorSet.add(colorMap.get("value"));
            allColorSet.add(colorMap.get("value"));
        }

        StringBuilder errorSb = new StringBuilder();
        // Example: prevBg values {#f00, #0f0} and cells [H,L,#f00] and [M,M,#00f]. The second cell
        // adds "M-M," as an unknown-color error, and #0f0 is left in preColorSet. Cells with fewer
        // than three items are skipped.
        for (List<String> bg:bgList){
            if (bg.size()>=3){
                if (!allColorSet.contains(bg.get(2))){
                    errorSb.append(bg.get(0));
                    errorSb.append('-');
                    errorSb.append(bg.get(1));
                    errorSb.append(',');
                }
                preColorSet.remove(bg.get(2));
            }
        }

        // Unknown cell colors are checked first. The message lists the offending cells and adds
        // save or submit wording from operateKey. The diagram is then cleared by sending null, and
        // the method returns without caching anything or re-running the operation.
        if (errorSb.length()>0){
            errorSb.append(ResManager.loadKDString("请完善风险等级颜色，以便进行下一步操作。",
                    "RiskScopeDefinitionEditPlugin_2", "mmc-pmts-formplugin", new Object[0]));
            errorSb.append("save".equals(operateKey)?ResManager.loadKDString("保存。",
                            "RiskScopeDefinitionEditPlugin_3", "mmc-pmts-formplugin", new Object[0]) :
                    ResManager.loadKDString("提交。",
                            "RiskScopeDefinitionEditPlugin_4", "mmc-pmts-formplugin", new Object[0]));
            sendHtml(null, "pmrp_riskmatrixdiagram");
            this.getView().showTipNotification(errorSb.toString());
            return;
        }

        // Reached only when every cell color is known, so errorSb is still empty here. It lists
        // the desc of each legend level that no cell uses, with the same save/submit suffix.
        if (!preColorSet.isEmpty()){
            for (Map<String, String> colorMap:prevBgList){
                for (String color:preColorSet){
                    if (color.equals(colorMap.get("value"))){
                        errorSb.append(colorMap.get("desc"));
                        errorSb.append(',');
                    }
                }
            }
            if (errorSb.length()>0){
                errorSb.append(ResManager.loadKDString("请完善风险等级标识，以便进行下一步操作。",
                        "RiskScopeDefinitionEditPlugin_6", "mmc-pmts-formplugin", new Object[0]));
                errorSb.append("save".equals(operateKey)?ResManager.loadKDString("保存。",
                        "RiskScopeDefinitionEditPlugin_3", "mmc-pmts-formplugin", new Object[0]) :
                        ResManager.loadKDString("提交。",
                        "RiskScopeDefinitionEditPlugin_4", "mmc-pmts-formplugin", new Object[0]));
                sendHtml(null, "pmrp_riskmatrixdiagram");
                this.getView().showTipNotification(errorSb.toString());
                return;
            }
        }

        // The payload is cached before invokeOperation so that beforeDoOperation lets this pass
        // through. It is also stored in riskmatrixdiagramdata_tag, which afterBindData later
        // overlays on the matrix.
        this.getPageCache().put("saveData", data);
        this.getModel().setValue("riskmatrixdiagramdata_tag", data);
        this.getView().invokeOperation(operateKey);

        // Rebuilds the level grid from the current set without sending diagram data.
        riskParaSetChange(null, this.getModel().getValue("riskparaset"), null, 0,false);
    }


}

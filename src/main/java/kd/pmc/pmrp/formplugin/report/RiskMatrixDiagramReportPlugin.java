/*
 * Drives the risk matrix diagram report form. On a query or refresh, queryRisk reads the chosen
 * risk matrix scheme (riskparaset) from the model and builds the grid, background and axis data
 * through RiskScopeDefinitionUtils. It places the matching risk register entries on that grid as
 * points, filtered by the same project, wbs, task, manager, customer, type, ops and org fields
 * that getQFilter reads, and sends the result to the custom control "riskmatrixdiagram". When a
 * cell is clicked, the control raises a "routeChange" custom event with the cell's x and y bounds.
 * routeChange turns these bounds into range conditions and opens the filtered risk register list
 * in a new tab. verifyQuery stops a query when there is no scheme, or when the scheme has no
 * defined matrix range.
 */
package kd.pmc.pmrp.formplugin.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.pmc.pmrp.enums.RiskAxisEnum;
import kd.pmc.pmrp.enums.RiskStatusTypeEnum;
import kd.pmc.pmrp.util.RiskRegisterUtils;
import kd.pmc.pmrp.util.RiskScopeDefinitionUtils;

public class RiskMatrixDiagramReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {



    /**
     * The diagram panel stays hidden until queryRisk finds a scheme with matrix entries and makes
     * it visible.
     */
    public void beforeBindData(EventObject e) {
        getView().setVisible(false, "flexpanelap3");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit riskParaSet = this.getControl("riskparaset");
        if (riskParaSet != null) {
            riskParaSet.addBeforeF7SelectListener(this);
        }
        BasedataEdit pmtsTask =this.getControl("pmtstask");
        if(pmtsTask != null){
            pmtsTask.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qfilters = new ArrayList<QFilter>();
        if (StringUtils.equalsIgnoreCase(key, "pmtstask")) {
            FormShowParameter showParameter = evt.getFormShowParameter();
            showParameter.setCaption(ResManager.loadKDString("项目任务","RiskMatrixDiagramReportPlugin_0","mmc-pmts-formplugin"));
            evt.setFormShowParameter(showParameter);
        }
        if (!qfilters.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
        }
    }

    /**
     * Casts the control to CustomControl and pushes the map to it. Callers pass null to reset the
     * control after it has handled an event.
     */
    private void sendHtml(Map<String, Object> data, String key) {
        CustomControl custCtl = this.getView().getControl(key);
        custCtl.setData(data);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String ctlkey = e.getKey();
        String eArgs = e.getEventArgs();
        String eName = e.getEventName();
        switch(eName) {
            case "clear":
                sendHtml(null, ctlkey);
                break;
            case "routeChange": // 路由开启新页面
                routeChange(eArgs);
                sendHtml(null, ctlkey);
                break;
        }
    }

    /**
     * Opens the risk register list (bos_list over pmrp_riskregister) in a new main tab. It is
     * filtered by the current form fields, the selected scheme, the clicked cell's bounds and the
     * same status conditions as the report list.
     */
    private void routeChange(String data) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("pmrp_riskregister");
        lsp.setFormId("bos_list");
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // qf
        QFilter qfilter = getQFilter();
        DynamicObject riskParaSet = (DynamicObject) this.getModel().getValue("riskparaset");
        if (riskParaSet == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择风险矩阵方案后进行查询。","RiskMatrixDiagramReportPlugin_2","mmc-pmts-formplugin"));
            return;
        }
        // getQFilter returns null when no form field is set, so the scheme condition either starts
        // the filter or is chained to it. Either way, qfilter is non-null before the range
        // conditions below.
        if (qfilter == null) {
            qfilter = new QFilter("riskparaset", "=", riskParaSet.getLong("id"));
        } else {
            qfilter.and(new QFilter("riskparaset", "=", riskParaSet.getLong("id")));
        }
        listFilterParameter.setFilter(qfilter);
        lsp.setListFilterParameter(listFilterParameter);
        // qf, done
        Map<String, Object> payload = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
        List<String> xList = (List<String>) payload.get("x");
        List<String> yList = (List<String>) payload.get("y");
        // The scheme's crosspara decides which field lies on the x axis. When it equals
        // RiskAxisEnum.DEGREE, x is the impact degree and y the probability; otherwise they swap.
        // Each range excludes its lower bound and includes its upper: x = ["2","4"] with DEGREE
        // gives riskimpactdegree > 2 and <= 4.
        if (RiskAxisEnum.DEGREE.getValue().equals(riskParaSet.getString("crosspara"))) {
            //最小值到最大值
            qfilter.and(new QFilter("riskimpactdegree", "<=", Long.parseLong(xList.get(1))));
            qfilter.and(new QFilter("riskimpactdegree", ">", Long.parseLong(xList.get(0))));
            qfilter.and(new QFilter("riskprobability", "<=", Long.parseLong(yList.get(1))));
            qfilter.and(new QFilter("riskprobability", ">", Long.parseLong(yList.get(0))));
        } else {
            qfilter.and(new QFilter("riskprobability", "<=", Long.parseLong(xList.get(1))));
            qfilter.and(new QFilter("riskprobability", ">", Long.parseLong(xList.get(0))));
            qfilter.and(new QFilter("riskimpactdegree", "<=", Long.parseLong(yList.get(1))));
            qfilter.and(new QFilter("riskimpactdegree", ">", Long.parseLong(yList.get(0))));
        }
        QFilter statusFilter = new QFilter("billstatus", "=", 'C');
        QFilter riskStatusFilter = new QFilter("riskstatus.type", "!=", RiskStatusTypeEnum.CLOSE.getValue());

        qfilter.and(statusFilter).and(riskStatusFilter);
        lsp.setCaption(ResManager.loadKDString("风险明细","RiskMatrixDiagramReportPlugin_1","mmc-pmts-formplugin"));
        // The custom param openSource marks this list as opened from the matrix diagram.
        lsp.setCustomParam("openSource","riskmatrixdiagram");
        getView().showForm(lsp);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        queryRisk("query");
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey,"refresh")) {
            queryRisk(operateKey);
        } else if (StringUtils.equals(operateKey,"reset")) {
            getView().setVisible(false,"reportlistap");
        }
    }

    /**
     * 控制查询
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Returning false blocks the query and hides the diagram panel, so no stale chart stays
        // visible. The two checks run in order: first that a scheme is chosen, then that it has a
        // matrix range set up.
        DynamicObject riskParaSet = (DynamicObject) this.getModel().getValue("riskparaset");
        if (riskParaSet == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择风险矩阵方案后进行查询。","RiskMatrixDiagramReportPlugin_2","mmc-pmts-formplugin"));
            this.getView().setVisible(false, "flexpanelap3");
            return false;
        }
        boolean hasScope = RiskScopeDefinitionUtils.existsRiskScopeToParaSet(riskParaSet.getLong("id"));
        if (!hasScope) {
            this.getView().showTipNotification(ResManager.loadKDString("请设置风险矩阵方案的矩阵图范围后进行查询。","RiskMatrixDiagramReportPlugin_3","mmc-pmts-formplugin"));
            this.getView().setVisible(false, "flexpanelap3");
            return false;
        }
        return true;
    }


    /**
     * 1.从风险登记查找本方案
     * 2.风险矩阵定义赋值
     */
    private void queryRisk(String btn) {
        // Without a scheme, the panel is hidden and nothing is sent, so the control keeps whatever
        // data it last received.
        DynamicObject riskParaSet = (DynamicObject)this.getModel().getValue("riskparaset");
        if (riskParaSet == null){
            this.getView().setVisible(false, "flexpanelap3");
            return;
        }
        this.getView().setVisible(true, "flexpanelap3");
        QFilter idFilter = getQFilter();
        Map<String, Object> data = new HashMap<>();
        // The scheme's entryentity2 rows are required. With none, the panel is hidden again and
        // data stays empty, so the send at the end is skipped.
        DynamicObjectCollection levels = riskParaSet.getDynamicObjectCollection("entryentity2");
        if (levels != null && !levels.isEmpty()) {
            // Each step reshapes the same map. The base diagram comes from the scheme, the
            // background comes from the stored matrix range, and editing is then switched off
            // because the report only displays the grid.
            Map<String, Object> diagram = RiskScopeDefinitionUtils.getRiskMatrixDiagramForRiskParaSet(riskParaSet);
            String riskmatrixdiagramdata = RiskScopeDefinitionUtils.getRiskScopeToRiskParaSet(riskParaSet.getLong("id"));
            diagram = RiskScopeDefinitionUtils.htmlAddBg(diagram, riskmatrixdiagramdata);
            diagram = RiskScopeDefinitionUtils.setEditable(diagram, false);
            Map<String, Object> dataMap = (Map<String, Object>) diagram.get("data");
            Map<String, Object> xAxisMap = (Map<String, Object>) dataMap.get("xAxis");
            Map<String, Object> yAxisMap = (Map<String, Object>) dataMap.get("yAxis");
            String[] xAxisValue = (String[]) xAxisMap.get("value");
            String[] yAxisValue = (String[]) yAxisMap.get("value");
            String desc = (String) xAxisMap.get("desc");
            List<List<String>> bglist = (List<List<String>>) dataMap.get("bg");
            // The axis values are turned into numeric ranges, and the risk register entries of
            // this scheme that match the form filter are mapped into "points" on the grid. Points
            // and border styles are written into the inner "data" map, which the control receives
            // as part of diagram.
            Map<String,List<BigDecimal>> axisMap = RiskRegisterUtils.getAxisMap(xAxisValue,yAxisValue);
            List<Map<String,Object>> points = RiskRegisterUtils.getRiskRegisterToParaSetId(riskParaSet.getLong("id"),desc,bglist,axisMap,idFilter);
            dataMap.put("points", points);
            Map<String, String> borderStyle = RiskRegisterUtils.getBorderStyle();
            dataMap.put("borderStyle",borderStyle);
            data = diagram;
        } else {
            this.getView().setVisible(false, "flexpanelap3");
        }
        if (!data.isEmpty()) {
            sendHtml(data, "riskmatrixdiagram");
        }
    }


    /**
     * Mirrors the report list plugin's filter, but reads the form model and leaves out
     * riskparaset. queryRisk passes the scheme id separately, and routeChange adds it itself.
     * Returns null when none of these fields is filled.
     */
    private QFilter getQFilter(){
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        QFilter qf = null;
        if(project != null){
            qf =new QFilter("project" ,"=" ,project.getLong("id") );
        }
        DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs");
        if(wbs != null){
            qf = andQFilter(qf,"wbs" ,wbs.getLong("id") );
        }
        DynamicObject pmtsTask = (DynamicObject) this.getModel().getValue("pmtstask");
        if(pmtsTask != null){
            qf = andQFilter(qf,"pmtstask" ,pmtsTask.getLong("id") );
        }
        DynamicObject projectManager = (DynamicObject) this.getModel().getValue("projectmanagersys");
        if(projectManager != null){
            qf = andQFilter(qf,"project.pjmanagersys.id" ,projectManager.getLong("id") );
        }
        DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
        if(customer != null){
            qf = andQFilter(qf,"project.customer.id" ,customer.getLong("id") );
        }
        DynamicObject projectType = (DynamicObject) this.getModel().getValue("projecttype");
        if(projectType != null){
            qf = andQFilter(qf,"project.pjtype.id" ,projectType.getLong("id") );
        }
        DynamicObject ops = (DynamicObject) this.getModel().getValue("ops");
        if(ops != null){
            qf = andQFilter(qf,"ops" ,ops.getLong("id") );
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(org != null){
            qf = andQFilter(qf,"org" ,org.getLong("id") );
        }
        return qf;
    }

    /**
     * Same null-start chaining as in the report list plugin. The first call creates the root
     * condition, and later calls add their conditions to it with and.
     */
    private QFilter andQFilter(QFilter qf,String key,Long value){
        if(qf != null){
            qf.and(new QFilter(key,"=",value));
        }else {
            qf = new QFilter(key,"=",value);
        }
        return qf;
    }

}

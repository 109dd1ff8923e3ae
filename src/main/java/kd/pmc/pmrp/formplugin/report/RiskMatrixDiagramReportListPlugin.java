/*
 * Builds the row data set for the risk matrix report list, drawing on the risk register
 * (pmrp_riskregister). query reads the report's filter panel through getQFilter, which turns each
 * filled selection into an equality condition on its id. It then adds two fixed conditions: bill
 * status 'C', and a risk status type other than "100". The selected fields, including impact
 * degree and probability, come back as one DataSet.
 */
package kd.pmc.pmrp.formplugin.report;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmrp.enums.RiskStatusTypeEnum;
import kd.pmc.pmrp.util.CommonUtils;

public class RiskMatrixDiagramReportListPlugin extends AbstractReportListDataPlugin {


    /**
     * The three filters are passed as an array, so the query requires all of them to hold
     * together. The optional panel filter comes first, and the two fixed status conditions always
     * follow it.
     */
    public DataSet query(ReportQueryParam queryParam, Object paramObject) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        QFilter qfilter = getQFilter(filterInfo);
        String select = CommonUtils.getSelects(new String[]{"id", "billno", "name", "project", "wbs", "pmtstask",
                "riskdescription", "identificationdate", "riskimpactdegree", "riskprobability", "riskparaset", "org",
                "ops", "evaluationdate"});
        // The form plugin's routeChange applies these same two conditions when it opens the detail
        // list, so the drill-down list keeps the status restriction used here.
        QFilter qf = new QFilter("billstatus" ,"=" , 'C');
        QFilter riskStatusQf = new QFilter("riskstatus.type","!=",RiskStatusTypeEnum.CLOSE.getValue());
        return QueryServiceHelper.queryDataSet("RiskMatrixDiagramQuery",
                "pmrp_riskregister", select, new QFilter[]{qfilter, qf, riskStatusQf}, null);
    }



    /**
     * Returns null when no panel field is filled. Otherwise the first filled field, checked in the
     * order riskparaset, project, wbs, pmtstask, and so on, becomes the root condition, and each
     * later one is chained to it. For example, project 10 plus org 5 gives project = 10 and org =
     * 5.
     */
    private QFilter getQFilter(FilterInfo filterInfo){
        DynamicObject riskParaSet = (DynamicObject) filterInfo.getValue("riskparaset");
        QFilter qf = null;
        if (riskParaSet != null) {
            qf = new QFilter("riskparaset", "=", riskParaSet.getLong("id"));
        }
        DynamicObject project = (DynamicObject) filterInfo.getValue("project");
        if(project != null){
            qf = andQFilter(qf,"project" ,project.getLong("id") );
        }
        DynamicObject wbs = (DynamicObject) filterInfo.getValue("wbs");
        if(wbs != null){
            qf = andQFilter(qf,"wbs" ,wbs.getLong("id") );
        }
        DynamicObject pmtsTask = (DynamicObject) filterInfo.getValue("pmtstask");
        if(pmtsTask != null){
            qf = andQFilter(qf,"pmtstask" ,pmtsTask.getLong("id") );
        }
        DynamicObject projectManager = (DynamicObject) filterInfo.getValue("projectmanagersys");
        if(projectManager != null){
            qf = andQFilter(qf,"project.pjmanagersys.id" ,projectManager.getLong("id") );
        }
        DynamicObject customer = (DynamicObject) filterInfo.getValue("customer");
        if(customer != null){
            qf = andQFilter(qf,"project.customer.id" ,customer.getLong("id") );
        }
        DynamicObject projectType = (DynamicObject) filterInfo.getValue("projecttype");
        if(projectType != null){
            qf = andQFilter(qf,"project.pjtype.id" ,projectType.getLong("id") );
        }
        DynamicObject ops = (DynamicObject) filterInfo.getValue("ops");
        if(ops != null){
            qf = andQFilter(qf,"ops" ,ops.getLong("id") );
        }
        DynamicObject org = (DynamicObject) filterInfo.getValue("org");
        if(org != null){
            qf = andQFilter(qf,"org" ,org.getLong("id") );
        }
        return qf;
    }

    /**
     * The first condition becomes the root. Later calls attach theirs to that same object through
     * and, and the caller must reassign the result so the root created on the first call is kept.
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

/*
 * Looks up operator group ids for the report and combines them: one method reads the groups linked
 * to a user from cached bd_operator records, another queries the bd_operatorgroup ids available to
 * an organization, and a third keeps only the ids two lists share. All three return a new list
 * that is empty rather than null when nothing matches.
 */
package kd.pmc.pmts.formplugin.workbench.rpt.salsynthesis;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.pmc.pmts.formplugin.workbench.rpt.CommonUtils;

public class OperatorGroupHelper {

    private static final String OPERATORID = "operatorid";
    private static final String OPERATORGRPID = "operatorgrpid";

    /**
     * 取两个操作员组列表的交集
     *
     * @param opGrpList 操作员组
     * @param arList    指定类型的操作员组
     * @return 交集
     */
    public static ArrayList<Long> getValidOperatorGroup(ArrayList<Long> opGrpList, ArrayList<Long> arList) {
        // A fresh list is returned on every path, so callers never get null and never get either
        // input back.
        ArrayList<Long> validList = new ArrayList<>();
        if (CommonUtils.isNull(opGrpList)) {
            return validList;
        }
        if (CommonUtils.isNull(arList)) {
            return validList;
        }
        // Keeps the order and any duplicates of opGrpList; for example, [1,2,2,3] against [2,3]
        // gives [2,2,3].
        for (Long opGrp : opGrpList) {
            if (arList.contains(opGrp)) {
                validList.add(opGrp);
            }
        }
        return validList;
    }


    /**
     * 获取用户所属操作员组
     *
     * @param userID  用户ID
     * @param grpType 操作员组类型
     * @return 操作员组
     */
    public static ArrayList<Long> getOperatorGroupByUser(long userID, String grpType) {
        ArrayList<Long> operatorGroupList = new ArrayList<>();
        QFilter userFilter = new QFilter(OPERATORID, "=", userID);
        QFilter typeFilter = new QFilter("opergrptype", "=", grpType);
        // Both filters apply together, so a record counts only if it matches the user and the
        // group type; each matching record adds its group id, which may repeat.
        Map<Object, DynamicObject> operatorMap = BusinessDataServiceHelper.loadFromCache("bd_operator", new QFilter[]{userFilter, typeFilter});
        if (!CommonUtils.isNull(operatorMap)) {
            ArrayList<DynamicObject> operators = new ArrayList<>(operatorMap.values());
            for (int i = 0; i < operators.size(); i++) {
                operatorGroupList.add(operators.get(i).getLong(OPERATORGRPID));
            }
        }
        return operatorGroupList;
    }

    /**
     * 获取指定组织可用的操作员分组
     *
     * @param orgID   组织id
     * @param grpType 操作员组类型
     * @return 返回一个操作员分组id列表
     */
    public static ArrayList<Long> getAllOperatorGroupByOrg(long orgID, String grpType) {
        ArrayList<Long> operatorGroupList = new ArrayList<>();
        // The base data filter limits the groups to those the platform makes visible to orgID.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgID);
        QFilter typeFilter = new QFilter("operatorgrouptype", "=", grpType);
        // Only the id column is read, and try-with-resources closes the DataSet once iteration
        // ends.
        try (DataSet ds = QueryServiceHelper.queryDataSet("querygroup", "bd_operatorgroup", "id", new QFilter[]{baseDataFilter, typeFilter}, null)) {
            for (Row d : ds) {
                operatorGroupList.add(d.getLong("id"));
            }
        }
        return operatorGroupList;
    }
}

/*
 * Static helpers that turn organization and base data selections into id lists and query filters.
 * getAllOrg and getBaseDataIds collect primary keys from a single object, a collection or a view
 * field; getMasterIds collects masterid values. getOrgGrpQfilter queries operator groups of type
 * XSZ available to the given organizations and wraps their ids in an id-in filter. Nothing is
 * cached, so each filter call runs a fresh query.
 */
package kd.pmc.pmts.formplugin.workbench.rpt.salorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class MultiOrganHelper {

	public static final String F_BASEDATAID = "fbasedataid";

	/**
	 * 获取所有有权限的对应实体orgIdList
	 * 
	 * @param entityID    实体ID。
	 * @param orgIdList   指定范围的组织ID集合。
	 * @return 基础资料查询条件。
	 */
	public static QFilter getBaseDataFilter(String entityID, List<Long> orgIdList) {
		return BaseDataServiceHelper.getBaseDataFilter(entityID, orgIdList, true);
	}

	/**
	 * org = DynamicObject or DynamicObjectCollection
	 */
	public static List<Long>  getAllOrg(Object org, boolean isQuery){
		List<Long> listOrgId  = new ArrayList<>();
		if (org instanceof DynamicObject) {  //单个
			DynamicObject orgObj = (DynamicObject) org;
			// The primary key is cast to Long, so a key of another type throws ClassCastException.
			// Any other argument, null included, yields an empty list.
			listOrgId.add((Long) orgObj.getPkValue());
		} else if (org instanceof DynamicObjectCollection) {
			for (DynamicObject dynamicObject : (DynamicObjectCollection) org) {
				// isQuery picks the column to read: "id" for query rows, otherwise fbasedataid_id.
				listOrgId.add(dynamicObject.getLong(isQuery ? "id" : "fbasedataid_id")) ;
			}
		}

		return listOrgId;
	}

	/**
	 * 过滤基础资料字段下的组织集合
	 * */
	public static List<Long> getBaseDataLongIds(IReportView view, String col) {
		return getBaseDataIds(view, col);
	}

	private static <T> List<T> getBaseDataIds(IReportView view, String col) {
		// Reads the collection named by col from the view model's current data entity.
		DynamicObjectCollection dys = view.getModel().getDataEntity(true).getDynamicObjectCollection(col);
		return getBaseDataIds(dys);
	}

	/**
	 * 过滤基础资料字段下的组织集合
	 * */
	@SdkDeprecated
	public static <T> List<T> getBaseDataIds(DynamicObjectCollection dys) {

		List<T> ids = new ArrayList<>(20);
		if (null != dys) {
			for (DynamicObject dy : dys) {
				// Each row needs a non-null fbasedataid object or this throws
				// NullPointerException. The cast to T is unchecked, so a wrong T only fails where
				// the caller uses an element. A null collection gives an empty list.
				ids.add((T) dy.getDynamicObject(F_BASEDATAID).getPkValue());
			}
		}
		return ids;
	}

	/**
	 * 获取masterid集合
	 */
	public static  <T> List<T> getMasterIds(DynamicObjectCollection col) {
		// Returns null, not an empty list, for a null or empty collection, so callers must check
		// for null.
		if (col == null || col.size() < 1) {
			return null;
		}
		List<T> pks = new ArrayList<>();
		for (DynamicObject data : col) {
			pks.add((T) data.get("masterid"));
		}
		return pks;
	}

	/**
	 * 根据组织获取销售组的查询条件
	 * */
	public static QFilter  getOrgGrpQfilter(List <Long> listOrgId) {
		List<Long> orgGrpList = getOperatorGroupByOrg(listOrgId);
		return new QFilter("id", "in", orgGrpList);
	}

	/**
	 * 查询某组织下的【销售组】
	 * */
	public static List<Long> getOperatorGroupByOrg(List<Long> allOrg) {
		List<Long> operatorGroupList = null;
		// Combines the base data visibility filter for the given organizations with
		// operatorgrouptype XSZ. Only id is read from the selected columns.
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", allOrg, true);
		QFilter typeFilter = new QFilter("operatorgrouptype", "=", "XSZ");
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet ds = QueryServiceHelper.queryDataSet("queryop", "bd_operatorgroup", "id,createorg,operatorgrouptype,enable", new QFilter[] { baseDataFilter, typeFilter },
				null)) {
			operatorGroupList = new ArrayList<>(16);
			for (Row d : ds) {
				operatorGroupList.add(d.getLong("id"));
			}
		}
		return operatorGroupList;
	}
}

/*
 * A list plugin for pmts_materialreqlistbat with two jobs. It installs the batch data provider so
 * every page it loads gets sourceseq filled. It also handles the "queryoslog" toolbar item: the
 * selected summary bills are traced through their entries' singlebill ids to pmts_pmroffsetlog
 * records whose offset entries point at those bills. Those log records are then opened as a
 * filtered list in a new main tab.
 */
package kd.pmc.pmts.formplugin.workbench;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialRequestBatListPlugin extends AbstractListPlugin {

    /**
     * The provider is swapped in before the list is built, so every page load goes through the
     * provider's getData.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 使用自定义数据提供器，在 KD 内部填充 sourceseq
        args.setListDataProvider(new MaterialRequestBatDataProvider());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Other item keys pass through with only the base handling.
        if (StringUtils.equals(itemKey, "queryoslog")) {
            queryOsLog(evt);
        }
    }

    private void queryOsLog(BeforeItemClickEvent evt) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With nothing selected, a tip is shown and the click is cancelled, so no queries run.
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要查询冲减日志的数据。",
                    "MaterialRequestListListPlugin_14", "mmc-pmts-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // These are the primary keys of the selected summary bills.
        Object[] ids = selectedRows.getPrimaryKeyValues();
        // 查询汇总.分录.单据编号
        Set<Long> singleIds = new HashSet<>(4);
        // The query returns one row per entry, so a bill with three entries adds three singlebill
        // ids; the set drops repeats.
        QFilter singleFilter = new QFilter("id", "in", ids);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "pmts_materialreqlistbat", "id,entryentity.singlebill", singleFilter.toArray(), null)) {
            for (Row row : dataSet) {
                singleIds.add(row.getLong("entryentity.singlebill"));
            }
        }
        // 查询冲减记录.分录.冲减单据
        Set<Long> logIds = new HashSet<>(4);
        // A log matches when any of its offset entries names one of the single bills; a log found
        // through several entries is kept once, because logIds is a set.
        QFilter filter = new QFilter("offsetentry.offsetbillid", "in", singleIds);
        try (DataSet logDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmts_pmroffsetlog",
                "id", filter.toArray(), null)) {
            for (Row row : logDataSet) {
                logIds.add(row.getLong("id"));
            }
        }
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setBillFormId("pmts_pmroffsetlog");
        listParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The list filter and the linked primary keys both limit the opened list to the logs found
        // here.
        QFilter listQ = new QFilter("id", "in", logIds);
        listParameter.getListFilterParameter().setFilter(listQ);
        for (Long logId : logIds){
            listParameter.addLinkQueryPkId(logId);
        }
        // The filter panels are hidden, so the user sees only this linked result set.
        listParameter.setShowFilter(false);
        listParameter.setShowQuickFilter(false);
        this.getView().showForm(listParameter);
    }
}

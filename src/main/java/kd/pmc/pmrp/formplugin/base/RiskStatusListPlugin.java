/*
 * Guards the copy button of the risk status list. Before the click runs, it collects the selected
 * primary keys. When exactly one row is selected, it looks up that row's type through
 * RiskStatusUtils. If the type matches RiskStatusTypeEnum.ADD or CLOSE, it shows a tip starting
 * with that type's name and cancels the click.
 */
package kd.pmc.pmrp.formplugin.base;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.pmc.pmrp.enums.RiskStatusTypeEnum;
import kd.pmc.pmrp.util.RiskStatusUtils;

/**
 * 风险状态列表插件
 *
 */
public class RiskStatusListPlugin extends AbstractListPlugin {

    /**
     * The message is loaded once, when each plugin instance is created.
     */
    private final String COPY_ERROR_MSG = ResManager.loadKDString("状态类型只允许存在一条，不可复制。", "RiskStatusListPlugin_0", "mmc-pmts-formplugin", new Object[0]);

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){
        super.beforeItemClick(evt);
        String operateKey = evt.getOperationKey();
        BillList control = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = control.getSelectedRows();

        switch (operateKey){
            case "copy":
                copy(selectedRows, evt);
                break;
            default:
                break;
        }
    }

    private void copy(ListSelectedRowCollection selectedRows, BeforeItemClickEvent evt) {
        errorOp(selectedRows, evt, COPY_ERROR_MSG);
    }

    private void errorOp(ListSelectedRowCollection selectedRows, BeforeItemClickEvent evt, String errorStr) {
        Set<Long> ids = getIds(selectedRows);
        // Only a single selection is checked. With several rows, or none, selected, copy proceeds
        // without any type lookup.
        if (ids.size()==1){
            StringBuilder errorSb = new StringBuilder();
            String type = RiskStatusUtils.queryType(ids.iterator().next());
            if (RiskStatusTypeEnum.ADD.getValue().equals(type)){
                errorSb.append(RiskStatusTypeEnum.ADD.getName());
                errorSb.append(errorStr);
            }else if (RiskStatusTypeEnum.CLOSE.getValue().equals(type)){
                errorSb.append(RiskStatusTypeEnum.CLOSE.getName());
                errorSb.append(errorStr);
            }
            if (errorSb.length()>0){
                showTipNotification(errorSb.toString(), evt);
            }
        }
    }

    /**
     * Keys are parsed from their string form, so a non-numeric key throws NumberFormatException.
     * Duplicate keys collapse into one entry in the set.
     */
    private Set<Long> getIds(ListSelectedRowCollection selectedRows) {
        Set<Long> ids = new HashSet<>(16);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            ids.add(Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString()));
        }
        return ids;
    }

    /**
     * The built message is passed through loadKDString again. Cancelling the event stops the copy
     * from running.
     */
    private void showTipNotification(String error, BeforeItemClickEvent evt){
        this.getView().showTipNotification(ResManager.loadKDString(error,
                "RiskStatusListPlugin_1", "mmc-pmts-formplugin", new Object[0]), 3000);
        evt.setCancel(true);
    }
}

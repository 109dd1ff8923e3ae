/*
 * Runs the delivery workbench, whose tab control tabap loads an embedded page only when a tab is
 * first selected. tab_bysale loads pmts_saledelivery_page and tab_bydelivery loads
 * pmts_prjdelivery_page. registerListener attaches the tab listener before afterCreateNewData
 * activates tab_bysale, so the first page also loads through tabSelected. A page-cache marker per
 * tab key means each tab's page is shown only once for this view.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork;

import java.util.EventObject;
import java.util.HashMap;

import kd.bd.mpdm.common.utils.WorkBenchPermissionUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 交付工作台页面表单插件
 */
public class ProjectDeliveryWorkMain extends AbstractFormPlugin implements TabSelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        // Must run before any tab is activated, or the first activation would load no page.
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        Tab tab = this.getView().getControl("tabap");
        tab.activeTab("tab_bysale");
        this.getView().sendFormAction(this.getView());
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // A cached marker means the tab's page was already shown, so reselecting the tab reuses it
        // rather than opening another copy.
        if (this.getPageCache().get(tabKey) != null){
            return;
        }
        HashMap<String, String> formIdByTab = new HashMap<>();
        formIdByTab.put("tab_bysale", "pmts_saledelivery_page");
        formIdByTab.put("tab_bydelivery", "pmts_prjdelivery_page");
        this.showForm(tabKey, formIdByTab.get(tabKey));
        // The marker is the text "true"; only its presence is checked.
        this.getPageCache().put(tabKey, String.valueOf(Boolean.TRUE));
    }

    private void showForm(String tabKey, String formId) {
        MainEntityType innerEntityType = EntityMetadataCache.getDataEntityType(formId);
        FormShowParameter formShowParameter = new FormShowParameter();
        // Bill entities need a BillShowParameter; any other form keeps a plain FormShowParameter.
        if (innerEntityType instanceof BillEntityType) {
            formShowParameter = new BillShowParameter();
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tabKey);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setFormId(formId);
        WorkBenchPermissionUtils.skipPermission(this.getView(), formShowParameter);
        this.getView().showForm(formShowParameter);
    }
}

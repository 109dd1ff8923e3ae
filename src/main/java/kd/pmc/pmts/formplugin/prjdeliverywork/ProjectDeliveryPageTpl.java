/*
 * Form plugin that embeds the business page named in match_entrymd_page into the flex_entryconent
 * container and manages the delverydaterange date range above it. On create it embeds the page and
 * applies default dates for the current listtype. Later changes to the page or to listtype first
 * save the current range in the page cache under the old key. They then restore the range cached
 * under the new key, or fall back to the defaults. Cache keys combine listtype with the page id,
 * so each list type and page pair keeps its own range.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork;

import java.sql.Date;
import java.time.LocalDate;
import java.util.EventObject;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bd.mpdm.common.utils.WorkBenchPermissionUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 项目交付标准模板页面表单插件
 */
public class ProjectDeliveryPageTpl extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // match_entrymd_page holds the form id of the page to embed; when it is blank nothing is
        // embedded, but the default dates are still applied.
        String entrymdPage = DynamicObjDataUtil.getDataModelStringData(this.getModel(), "match_entrymd_page");
        if (StringUtils.isNotBlank(entrymdPage)) {
            this.showForm("flex_entryconent", entrymdPage);
        }
        // 首次打开根据当前列表类型和业务页面设置默认日期
        this.updateDateRangeForView();
    }

    /**
     * 根据当前列表类型（待办/已办）和业务页面设置DateRangeEdit默认日期
     * 待办管理：开始=今天，结束=一周后
     * 已办管理：pmts_prjd_matreq_entry页面 一周前到今天，其他页面 一年前到今天
     */
    private void updateDateRangeForView() {
        // Returns without touching any dates when the form has no delverydaterange control.
        DateRangeEdit dateRangeEdit = this.getView().getControl("delverydaterange");
        if (dateRangeEdit == null) {
            return;
        }
        String startKey = dateRangeEdit.getStartDateFieldKey();
        String endKey = dateRangeEdit.getEndDateFieldKey();
        // A null listtype becomes the text "null", which is not "1", so it falls into the to-do
        // branch.
        String listtype = String.valueOf(this.getModel().getValue("listtype"));
        String entryPage = DynamicObjDataUtil.getDataModelStringData(this.getModel(), "match_entrymd_page");
        LocalDate startDate;
        LocalDate endDate;
        LocalDate today = LocalDate.now();
        // Worked example: listtype "1" on pmts_prjd_matreq_entry gives seven days back through
        // today, on any other page one year back through today; any other listtype gives today
        // through seven days ahead.
        if ("1".equals(listtype)) {
            // 已办管理
            if ("pmts_prjd_matreq_entry".equals(entryPage)) {
                // 一周前到今天
                startDate = today.minusWeeks(1);
            }
            else {
                // 其他页面：一年前到今天
                startDate = today.minusYears(1);
            }
            endDate = today;
        }
        else {
            // 待办管理：今天到一周后
            startDate = today;
            endDate = today.plusWeeks(1);
        }
        // Dates are stored as java.sql.Date, the type dateToString and restoreDateFromCache expect
        // to read back.
        this.getModel().setValue(startKey, java.sql.Date.valueOf(startDate));
        this.getModel().setValue(endKey, java.sql.Date.valueOf(endDate));
        // Refreshes both fields in the view so the control shows the new range.
        this.getView().updateView(startKey);
        this.getView().updateView(endKey);
    }

    /**
     * 将当前日期范围缓存到页面缓存，仅用于切换列表类型时保存
     */
    private void saveDateToCache(String listType) {
        // Passes no override, so the key is built from the page currently held in the model.
        saveDateToCache(listType, null);
    }

    /**
     * 将当前日期范围缓存到页面缓存，支持指定entryPage
     */
    private void saveDateToCache(String listType, String overrideEntryPage) {
        DateRangeEdit dateRangeEdit = this.getView().getControl("delverydaterange");
        if (dateRangeEdit == null) {
            return;
        }
        Object startVal = this.getModel().getValue(dateRangeEdit.getStartDateFieldKey());
        Object endVal = this.getModel().getValue(dateRangeEdit.getEndDateFieldKey());
        String startStr = dateToString(startVal);
        String endStr = dateToString(endVal);
        // Caches nothing unless both ends hold dates, so a half-filled or cleared range leaves any
        // earlier entry in place.
        if (startStr != null && endStr != null) {
            String cacheKey = overrideEntryPage != null ? this.buildDateCacheKey(listType, overrideEntryPage) : this.buildDateCacheKey(listType);
            // Start and end are stored under separate prefixes, e.g. listtype "1" on
            // pmts_prjd_matreq_entry writes dc_s_1_pmts_prjd_matreq_entry and
            // dc_e_1_pmts_prjd_matreq_entry as yyyy-mm-dd text.
            this.getView().getPageCache().put("dc_s_" + cacheKey, startStr);
            this.getView().getPageCache().put("dc_e_" + cacheKey, endStr);
        }
    }

    /**
     * 从页面缓存恢复日期范围，若有历史缓存则恢复，返回恢复是否成功
     */
    private boolean restoreDateFromCache(String listType) {
        DateRangeEdit dateRangeEdit = this.getView().getControl("delverydaterange");
        if (dateRangeEdit == null) {
            return false;
        }
        // The key uses the page currently in the model, so this must run after the model already
        // holds the page being switched to.
        String cacheKey = this.buildDateCacheKey(listType);
        String startStr = this.getView().getPageCache().get("dc_s_" + cacheKey);
        String endStr = this.getView().getPageCache().get("dc_e_" + cacheKey);
        // Both ends must be cached; if either is missing, false tells the caller to apply the
        // defaults.
        if (StringUtils.isNotBlank(startStr) && StringUtils.isNotBlank(endStr)) {
            // Date.valueOf parses the yyyy-mm-dd text that dateToString wrote; any other format
            // would throw IllegalArgumentException.
            this.getModel().setValue(dateRangeEdit.getStartDateFieldKey(), java.sql.Date.valueOf(startStr));
            this.getModel().setValue(dateRangeEdit.getEndDateFieldKey(), java.sql.Date.valueOf(endStr));
            return true;
        }
        return false;
    }

    /**
     * 构建日期缓存key，结合列表类型和当前entryPage
     */
    private String buildDateCacheKey(String listType) {
        String entryPage = DynamicObjDataUtil.getDataModelStringData(this.getModel(), "match_entrymd_page");
        return buildDateCacheKey(listType, entryPage);
    }

    /**
     * 构建日期缓存key，支持指定entryPage
     */
    private String buildDateCacheKey(String listType, String entryPage) {
        // A blank page gives just the list type as key, e.g. "0"; otherwise the key is "0_"
        // followed by the page id.
        if (StringUtils.isNotBlank(entryPage)) {
            return listType + "_" + entryPage;
        }
        return listType;
    }

    /**
     * 将日期值转换为字符串，支持java.sql.Date和java.util.Date
     */
    private String dateToString(Object val) {
        // Checked before java.util.Date because java.sql.Date is its subclass, and its toString
        // already yields yyyy-mm-dd.
        if (val instanceof java.sql.Date) {
            return val.toString();
        }
        if (val instanceof java.util.Date) {
            // Other java.util.Date values pass through their millisecond time, so the text keeps
            // only the date part; any other value, including null, yields null.
            return new java.sql.Date(((java.util.Date) val).getTime()).toString();
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData cd : changeSet) {
            switch (propertyName) {
                case "match_entrymd_page":
                    // The new page is embedded first (a cleared page embeds nothing); the range
                    // fields still hold the old page's dates at this point, so they can be saved next.
                    String entrymdPage = (String) cd.getNewValue();
                    if (StringUtils.isNotBlank(entrymdPage)) {
                        this.showForm("flex_entryconent", entrymdPage);
                    }
                    // 切换业务页面前，保存旧页面的日期范围
                    String curLt = String.valueOf(this.getModel().getValue("listtype"));
                    String oldEntryPage = cd.getOldValue() == null ? "" : String.valueOf(cd.getOldValue());
                    // Uses the old page as an override because the model already holds the new
                    // page, which would otherwise produce the wrong key.
                    saveDateToCache(curLt, oldEntryPage);
                    // 尝试从新页面的缓存恢复日期，无缓存则使用默认日期
                    if (!this.restoreDateFromCache(curLt)) {
                        this.updateDateRangeForView();
                    }
                    break;
                case "listtype":
                    // 切换待办/已办前，保存当前日期范围
                    String oldLt = String.valueOf(cd.getOldValue());
                    String newLt = String.valueOf(cd.getNewValue());
                    // No override is needed because only listtype changed, so the key built from
                    // the current page and the old list type is correct.
                    saveDateToCache(oldLt);
                    // 尝试从新列表类型的缓存恢复日期，无缓存则使用默认日期
                    if (!this.restoreDateFromCache(newLt)) {
                        this.updateDateRangeForView();
                    }
                    break;
            }
        }
    }

    private void showForm(String containerKey, String formId) {
        // Metadata decides the parameter type: a bill entity gets a BillShowParameter, and any
        // other form keeps a plain FormShowParameter.
        MainEntityType innerEntityType = EntityMetadataCache.getDataEntityType(formId);
        FormShowParameter formShowParameter = new FormShowParameter();
        if (innerEntityType instanceof BillEntityType) {
            formShowParameter = new BillShowParameter();
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(containerKey);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setFormId(formId);
        WorkBenchPermissionUtils.skipPermission(this.getView(), formShowParameter);
        // The page opens inside the container named by containerKey, in edit status.
        this.getView().showForm(formShowParameter);
    }
}

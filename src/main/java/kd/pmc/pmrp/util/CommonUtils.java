/*
 * Small helpers shared by the risk and issue plugins: a comma-joined select list for queries, and
 * two builders of form-open parameters. showLogForm also opens the form on the given view, with a
 * close callback aimed at the calling plugin.
 */
package kd.pmc.pmrp.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 风险、问题插件共用的小工具。
 */
public class CommonUtils {

    /** 查询字段列表，以逗号连接。 */
    public static String getSelects(String... fields) {
        // Joins the fields as given, with no spaces and no removal of repeats, e.g. ("id", "name")
        // gives "id,name", and no fields give an empty string.
        return String.join(",", fields);
    }

    /** 组装打开表单的参数：表单、自定义参数、关闭回调和打开方式。 */
    public static FormShowParameter assembleShowFormParam(String formId, Map<String, Object> customParams,
                                                          CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // A null map leaves the parameter's own custom params untouched instead of replacing them.
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }

    /**
     * 打开表单，关闭时回调 plugin 的 closedCallBack（actionId）。pkId 不为 0 时按单据打开该数据。
     */
    public static void showLogForm(String formId, OperationStatus status, Long pkId, ShowType showType, IFormPlugin plugin,
                                   String actionId, Map<String, Object> customParams, IFormView view) {
        FormShowParameter parameter;
        // A null or zero pkId opens a plain form, and any other id opens that bill record through
        // BillShowParameter, e.g. pkId 0L falls to the else branch.
        if (pkId != null && pkId != 0L) {
            BillShowParameter billParameter = new BillShowParameter();
            billParameter.setPkId(pkId);
            parameter = billParameter;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(formId);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        // The callback binds the plugin to actionId, so the plugin's closedCallBack can tell which
        // form has closed.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }
}

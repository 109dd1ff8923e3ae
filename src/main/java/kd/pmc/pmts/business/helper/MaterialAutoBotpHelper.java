package kd.pmc.pmts.business.helper;

import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;

/**
 * 物料需求清单自动下推：按物料属性模拟点击对应的下推按钮
 */
public class MaterialAutoBotpHelper {
    /**
     * Self-made (10030) pushes a production order, purchased (10040) a purchase request and
     * outsourced (10050) an outsourcing order; any other property, or a view without the toolbar,
     * clicks nothing.
     */
    public static void simulateButtonClick(String materialProperty, IFormView view, String toolbarKey) {
        String itemKey;
        switch (materialProperty) {
            case "10030":
                itemKey = "pushprodorder";
                break;
            case "10040":
                itemKey = "pushpurchaserequest";
                break;
            case "10050":
                itemKey = "pushoutsrcorder";
                break;
            default:
                return;
        }
        Toolbar toolbar = view.getControl(toolbarKey);
        if (toolbar != null) {
            toolbar.itemClick(itemKey, itemKey);
        }
    }
}

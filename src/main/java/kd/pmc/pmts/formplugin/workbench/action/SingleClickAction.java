/*
 * Responds to a single click on a project-tree node by showing that node's bill in the flex_change
 * container and adjusting the workbench tabs. If the page reports unsaved changes in that
 * container, it first stores the click arguments in the page cache under CustomEventArgs and asks
 * whether to leave without saving. The confirm answer goes to the template plugin, not to this
 * class. The page-cache keys selectDataId, selectEntity, openDataId and cur_nodeid carry state
 * from one click to the next.
 */
package kd.pmc.pmts.formplugin.workbench.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmc.pmts.common.model.workbench.ProjectTreeActionParam;
import kd.pmc.pmts.common.model.workbench.ProjectTreeRowModel;
import kd.pmc.pmts.common.util.workbench.ProjectTreeUtil;
import kd.pmc.pmts.common.util.workbench.SingleProjectBenchUtil;

/**
 * 单击左侧树节点面板
 */
public class SingleClickAction implements ProjectTreeActionInterface {

    private static final Log logger = LogFactory.getLog(SingleClickAction.class);

    /**
     * Resource project name used for every ResManager lookup of the confirm dialog's texts.
     */
    private static final String MMC_PMTS_FORMPLUGIN = "mmc-pmts-formplugin";

    @Override
    public void execute(ProjectTreeActionParam param) {
        singleClick(param.getView(), param.geteArgs());
    }

    /**
     * 单击
     */
    private static void singleClick(IFormView view, String eArgs) {
        // A non-empty value means the bill in flex_change has unsaved changes. The same value is
        // also passed on to showConfirm.
        String oldDataChanged = SingleProjectBenchUtil.getDataChangedByPageId(view
                , "flex_change");

        if (StringUtils.isEmpty(oldDataChanged)) {
            executeSingleClick(view, eArgs);
        } else {
            // The click is stored in the page cache rather than handled now, so its arguments are
            // still available after this request ends while the user answers.
            view.getPageCache().put("CustomEventArgs", eArgs);
            showChangeConfirm(view, oldDataChanged);
        }
    }

    private static void showChangeConfirm(IFormView view, String oldDataChanged) {
        // The user's answer goes to SingleProjectBenchTplPlugin under the callback id
        // workbench_continue_close.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                "workbench_continue_close",
                "kd.pmc.pmts.formplugin.workbench.SingleProjectBenchTplPlugin");
        // The Cancel and Yes buttons get localized labels for returning to edit and for leaving
        // without saving.
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SingleClickAction_0", MMC_PMTS_FORMPLUGIN, new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SingleClickAction_1", MMC_PMTS_FORMPLUGIN, new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "SingleClickAction_2", MMC_PMTS_FORMPLUGIN, new Object[0]) + "\r\n" + ResManager.loadKDString("保存后修改生效。", "SingleClickAction_3", MMC_PMTS_FORMPLUGIN, new Object[0]);
        // Literal backslash-r-backslash-n sequences in the localized texts are turned into real
        // line breaks. The regex matches a backslash, r, backslash, n.
        msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;

        view.showConfirm(msg, oldDataChanged, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * Shows the clicked node's bill, updates the tabs and records the selection in the page cache
     * for the next click.
     */
    private static void executeSingleClick(IFormView view, String eArgs) {
        // 存储选择的
        ProjectTreeRowModel rowModel = SerializationUtils.fromJsonString(eArgs, ProjectTreeRowModel.class);
        view.getPageCache().put("cur_nodeid", rowModel.getId());
        String entityKey = rowModel.getEntityKey();
        String selectKey = view.getPageCache().get("selectEntity");
        String selectDataId = view.getPageCache().get("selectDataId");
        String openDataId = view.getPageCache().get("openDataId");
        // The bill is reloaded only when the clicked object is neither the last selected one nor
        // the one already open. Example: with selectDataId 100 and openDataId 100, clicking object
        // 100 skips the reload. Clicking 200 opens it and records openDataId 200.
        if (!StringUtils.equals(selectDataId, rowModel.getObjId()) && !StringUtils.equals(openDataId, rowModel.getObjId())) {
            // 展示表单
            ProjectTreeUtil.showBillFormInContainer(view, entityKey, Long.parseLong(rowModel.getObjId()), "flex_change");
            view.getPageCache().put("openDataId", rowModel.getObjId());
        }
        // tab页签显示控制
        SingleProjectBenchUtil.changeTabVisible(view, entityKey);
        // 根据实体变化进行选项卡切换
        SingleProjectBenchUtil.changeViewTab(view);

        // The selection is recorded before the early return below, so the next click compares
        // against this node even when the entity type has not changed.
        view.getPageCache().put("selectDataId", rowModel.getObjId());
        view.getPageCache().put("selectEntity", entityKey);
        // 如果选择的实体没变化，那么就不进行切换了
        if (StringUtils.equals(entityKey, selectKey)) {
            return;
        }
        // 选项卡名称至切换
        SingleProjectBenchUtil.changeTabName(view, entityKey);
    }
}

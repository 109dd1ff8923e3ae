package kd.pmc.pmts.formplugin.workbench;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 工作台配置方案编辑插件（pmts_wkbenchconfplan）：字段显示配置界面以它的类记日志。
 */
public class WorkBenchConfigPlanEdit extends AbstractFormPlugin {
}

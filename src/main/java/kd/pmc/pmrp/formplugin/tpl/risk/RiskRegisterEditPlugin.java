/*
 * Drives the risk register edit form. It narrows the lookup lists for WBS, influence WBS, project
 * task and the entry-row responsible person to the chosen project. It keeps project, WBS and
 * project task consistent when any of them changes, and it checks dates, budget, impact degree and
 * probability as they are entered. registerListener binds beforeF7Select to each lookup control;
 * beforeF7Select collects QFilters from a per-field helper and adds them to the list's filters.
 * Field edits arrive in propertyChanged, which splits the change set and dispatches by field name.
 * All state is shared through the form model returned by getModel().
 */
package kd.pmc.pmrp.formplugin.tpl.risk;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmrp.enums.RiskAxisEnum;
import kd.pmc.pmrp.util.RiskParaSetUtils;
import kd.pmc.pmrp.util.RiskRegisterUtils;

/**
 * The plugin registers itself as the F7 listener on its own controls, so the single beforeF7Select
 * method serves all five lookups and branches on the control key.
 */
public class RiskRegisterEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Each control is looked up by key and bound only when found. A form layout that lacks one
        // of these fields skips that binding instead of failing on a null control.
        super.registerListener(e);
        // 绑定基础资料过滤事件
        BasedataEdit wbsEdit = this.getControl("wbs");
        if (wbsEdit != null) {
            wbsEdit.addBeforeF7SelectListener(this);
        }
        // 绑定基础资料过滤事件
        BasedataEdit pmtsTaskEdit = this.getControl("pmtstask");
        if (pmtsTaskEdit != null) {
            pmtsTaskEdit.addBeforeF7SelectListener(this);
        }
        // 绑定基础资料过滤事件
        BasedataEdit riskPersonLiableEdit = this.getControl("riskpersonliablesys_e");
        if (riskPersonLiableEdit != null) {
            riskPersonLiableEdit.addBeforeF7SelectListener(this);
        }
        // 绑定基础资料过滤事件
        BasedataEdit influenceWbsEdit = this.getControl("influencewbs");
        if (influenceWbsEdit != null) {
            influenceWbsEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit riskParaSet = this.getControl("riskparaset");
        if (riskParaSet != null) {
            riskParaSet.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Only entryentity is guarded. Only the first selected row's hastask flag is read, and
        // when that flag is set the whole deletion is cancelled and a tip is shown, so none of the
        // selected rows are removed.
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (StringUtils.equals(entryName, "entryentity")) {
            // 获取分录行的索引
            int[] rowIndexs = e.getRowIndexs();
            if (rowIndexs.length > 0) {
                Boolean hasTask = (Boolean) this.getModel().getValue("hastask", rowIndexs[0]);
                if (hasTask) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("由风险应对生成的我的问题不允许删除。", "RiskRegisterEditPlugin_9",
                                            "mmc-pmts-formplugin", new Object[] {}));
                    // 不允许删除
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // A fresh filter list is built for each lookup opening. wbs and influencewbs share the
        // same project filter, and riskparaset is limited to the register's organization.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 1、获取基础资料的过滤条件
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // 根据字段和参数信息设置基础资料过滤条件
        List<QFilter> qfilters = new ArrayList<>();
        if (StringUtils.equalsIgnoreCase(key, "wbs") || StringUtils.equalsIgnoreCase(key, "influencewbs")) {
            this.beforeWbsSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "pmtstask")) {
            this.beforePmtsTaskSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "riskpersonliablesys_e")) {
            this.beforeRiskPersonLiableSelect(evt, qfilters);
        }
        if (StringUtils.equalsIgnoreCase(key, "riskparaset")) {
            this.beforeRiskParaSetSelect(evt, qfilters);
        }
        // Filters are appended to the list's existing QFilters rather than replacing them. Nothing
        // is added when the helper produced no filter, for example a WBS lookup with no project
        // chosen, and the list then opens with only its default filtering.
        if (!qfilters.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters()
                    .addAll(qfilters);
        }
    }

    // 业务组织下的风险参数方案
    private void beforeRiskParaSetSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null){
            QFilter qFilterToOrg = new QFilter("createorg","=",org.getLong("id"));
            qfilters.add(qFilterToOrg);
        }
    }

    /**
     * 基础资料过滤， 项目风险负责人 只能选择项目成员
     */
    private void beforeRiskPersonLiableSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        // Without a project the lookup is cancelled and a tip is shown, so the responsible-person
        // list never opens unfiltered. With a project, the allowed ids come from
        // RiskRegisterUtils.getUserForProjectTeam and become a single "id in" filter.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        if (project == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请先选择项目号，再选择风险负责人。", "RiskRegisterEditPlugin_0",
                                    "mmc-pmts-formplugin", new Object[0]));
            // 不打开
            evt.setCancel(true);
            return;
        }
        Long projectId = project.getLong("id");
        Set<Long> users = RiskRegisterUtils.getUserForProjectTeam(projectId);
        qfilters.add(new QFilter("id", "in", users));
    }

    /**
     * 项目任务过滤逻辑
     */
    private void beforePmtsTaskSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        // 如果选择了项目,按选择的项目来过滤项目任务
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        // The project and WBS filters are added independently, so when both fields are set a task
        // must match both the project and the WBS.
        if (project != null) {
            qfilters.add(new QFilter("projectnum.id", "=", project.getLong("id")));
        }
        // 如果选择了wbs,按选择的wbs取关联项目任务的wbs来过滤项目任务
        DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs");
        if (wbs != null) {
            QFilter qFilter = new QFilter("wbs.id", "=", wbs.getLong("id"));
            // 过滤wbs上有项目号的
            QFilter filter = new QFilter("projectnum.id", "!=", 0L);
            qfilters.add(filter.and(qFilter));
        }
        // The lookup caption is replaced with the project task title and the parameter is set back
        // on the event before the list opens.
        FormShowParameter formShowParameter = evt.getFormShowParameter();
        formShowParameter.setCaption(
                ResManager.loadKDString("项目任务", "RiskRegisterEditPlugin_1", "mmc-pmts-formplugin", new Object[0]));
        evt.setFormShowParameter(formShowParameter);
    }

    /**
     * wbs 过滤 wbs选择就查询项目号 过滤的项目号一致
     */
    private void beforeWbsSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        // 如果选择了项目,按选择的项目来过滤wbs
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        // Also serves the influencewbs lookup. When no project is chosen, no filter is added and
        // every WBS is offered.
        if (project != null) {
            qfilters.add(new QFilter("projectnum.id", "=", project.getLong("id")));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // A null event, a missing property or a blank property name ends handling before any
        // dispatch. Each ChangeData in the change set is handled separately, because one event can
        // carry several rows.
        super.propertyChanged(event);
        if (event == null) {
            return;
        }
        super.propertyChanged(event);

        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (StringUtils.isBlank(propertyName)) {
            return;
        }
        ChangeData[] changeDatas = event.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            this.propertyChanged(changeData, propertyName);
        }
    }

    private void propertyChanged(ChangeData changeData, String propertyName) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        DynamicObject dataEntity = changeData.getDataEntity();
        // A change is ignored when the old and new values have equal string forms, compared
        // case-insensitively, so setting a field to the same value runs no handler. For example,
        // BigDecimal 3 replaced by 3 is skipped, but 3 replaced by 3.00 is not, because their
        // toString results differ.
        if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            return;
        }
        int rowIndex = changeData.getRowIndex();
        // Dispatch is by exact field name, ignoring case. Fields not listed here need no reaction.
        if (StringUtils.equalsIgnoreCase(propertyName, "pmtstask")) {
            this.pmtsTaskChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "wbs")) {
            this.wbsChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "project")) {
            this.projectChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "riskimpactdegree")) {
            this.riskImpactDegreeChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "riskprobability")) {
            this.riskProbabilityChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "riskbudget")) {
            this.riskBudgetChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "eodatestart")) {
            this.eodateStartChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "eodateend")) {
            this.eodateEndChange(oldObject, newObject, dataEntity, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "currency")) {
            this.currencyChange(oldObject, newObject, dataEntity, rowIndex);
        }  else if (StringUtils.equalsIgnoreCase(propertyName, "riskparaset")) {
            this.riskParaSetChange(oldObject, newObject,dataEntity,rowIndex);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The default scheme is filled first, and only afterwards is the model marked unchanged,
        // so the automatic fill does not leave the freshly loaded form flagged as modified.
        super.beforeBindData(e);
        // 设置风险参数方案
        this.initDefaultRiskParaSet();
        //表单初次加载风险基本信息，组织是否变化数据状态未改变
        getModel().setDataChanged(false);
    }

    /**
     * 初始化风险参数方案，组织不为空，风险参数默认取组织下的参数方案
     */
    private void initDefaultRiskParaSet(){
        // 设置风险参数方案
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // The scheme is filled only when an organization is set and no scheme is chosen yet, so a
        // scheme already stored on a record is never overwritten. A null from
        // getDefaultRiskParaSet leaves the field empty. The value is set by id.
        DynamicObject riskParaSetDyn = (DynamicObject)this.getModel().getValue("riskparaset");
        if (org != null && riskParaSetDyn == null){
            Long orgId = org.getLong("id");
            Long defaultRiskParaSet =  RiskParaSetUtils.getDefaultRiskParaSet(orgId);
            if (defaultRiskParaSet != null){
                this.getModel().setValue("riskparaset",defaultRiskParaSet);
            }
            return;
        } else {
            return;
        }
    }

    private void riskParaSetChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        //初始化风险参数
        this.getModel().setValue("riskimpactdegree",null);
        this.getModel().setValue("riskprobability",null);
    }

    private void currencyChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        // Clearing the currency clears the budget. This keeps the rule from riskBudgetChange that
        // a nonzero budget needs a currency.
        if (newObject == null) {
            this.getModel().setValue("riskbudget",  null);
        }
    }

    private void eodateEndChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        // An end date is accepted only after a start date exists. Without a start date the end
        // date is cleared and a tip is shown.
        if (newObject != null) {
            Date eodateend = (Date) newObject;
            Date eodatestart = (Date) this.getModel().getValue("eodatestart");
            if (eodatestart == null){
                //必须要填写预计开始日期，才能填写结束日期
                this.getModel().setValue("eodateend",  null);
                this.getView().showTipNotification(ResManager.loadKDString("请录入预计开始时间。", "RiskRegisterEditPlugin_2",
                        "mmc-pmts-formplugin", new Object[0]));
                return;
            }

            // Only an end date strictly before the start date is cleared, so equal dates pass. For
            // example, with a start on the 10th, an end on the 9th is cleared and an end on the
            // 10th is kept.
            if (eodateend.compareTo(eodatestart) < 0) {
                this.getModel().setValue("eodateend",  null);
                this.getView().showTipNotification(ResManager.loadKDString("结束日期需要早于等于开始日期。", "RiskRegisterEditPlugin_3",
                        "mmc-pmts-formplugin", new Object[0]));
            }
        }
    }

    private void eodateStartChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        // Only clearing the start date is handled. In that case a filled end date is cleared as
        // well, so an end date never remains without a start date.
        if (newObject == null) {
            // 预计开始日期为空而预计结束日期不为空，则提示错误并清空预计结束日期
            Date eodateend = (Date) this.getModel().getValue("eodateend");
            if (eodateend != null) {
                this.getView().showTipNotification(ResManager.loadKDString("结束日期需要早于等于开始日期。", "RiskRegisterEditPlugin_3",
                        "mmc-pmts-formplugin", new Object[0]));
                this.getModel().setValue("eodateend",  null);
                return;
            }
        }
    }

    private void riskBudgetChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        // 不关心 0.00 和 null
        BigDecimal riskBudget = (BigDecimal) newObject;
        // Null and zero budgets pass without checks. Any other amount is cleared with a tip when
        // no currency has been selected.
        if (riskBudget != null && riskBudget.compareTo(BigDecimal.ZERO) != 0) {
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            if (currency == null) {
                this.getModel().setValue("riskbudget",  null);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择币种，再填写风险预算。", "RiskRegisterEditPlugin_4",
                        "mmc-pmts-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 风险影响程度，风险事件对项目目标影响。
     */
    private void riskImpactDegreeChange(Object oldObject, Object newObject, DynamicObject dataEntity,
                                        int rowIndex) {
        // 不关心 0.00 和 null
        BigDecimal newvalue = (BigDecimal) newObject;
        // A null or zero degree clears riskvalue instead of being validated. A nonzero degree
        // requires a scheme; without one, the degree is cleared and a tip is shown.
        if (newvalue != null && newvalue.compareTo(BigDecimal.ZERO) != 0) {
            DynamicObject riskParaSet = (DynamicObject) this.getModel().getValue("riskparaset");
            if (riskParaSet == null) {
                this.getModel().setValue("riskimpactdegree",  null);
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择风险参数方案，并填写风险影响程度。",
                                "RiskRegisterEditPlugin_5", "mmc-pmts-formplugin", new Object[0]));
                return;
            }
            String crossPara =  riskParaSet.getString("crosspara");
            Integer maxVal = 0;
            // The cap comes from crossscope when crosspara is "B" and from verticalaxisscope
            // otherwise, converted by RiskParaSetUtils.getCrossScopeVal. A cap of 0 is treated as
            // an incomplete scheme, and the degree is cleared.
            if (RiskAxisEnum.DEGREE.getValue().equals(crossPara)){
                maxVal = RiskParaSetUtils.getCrossScopeVal(riskParaSet.getString("crossscope"));
            } else {
                maxVal = RiskParaSetUtils.getCrossScopeVal(riskParaSet.getString("verticalaxisscope"));
            }
            if (maxVal == 0){
                this.getModel().setValue("riskimpactdegree",  null);
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择完整的风险参数方案。",
                                "RiskRegisterEditPlugin_6", "mmc-pmts-formplugin", new Object[0]));
                return;
            }
            // Values above the cap are cleared, and the message names the cap. For example, with a
            // cap of 5, an entry of 6 is rejected and an entry of 5 is accepted.
            if (newvalue.compareTo(BigDecimal.valueOf(maxVal)) > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(String
                        .format(ResManager.loadKDString("风险参数方案中的最大影响程度为“%s”，不允许超出此数值范围。",
                                        "RiskRegisterEditPlugin_8", "mmc-pmts-formplugin", new Object[0]),
                                maxVal));
                this.getView().showTipNotification(sb.toString());
                this.getModel().setValue("riskimpactdegree",  null);
                return;
            }
            // 影响程度 风险影响程度
            BigDecimal riskimpactdegree = (BigDecimal) this.getModel().getValue("riskimpactdegree");
            // 风险发生概率
            BigDecimal riskprobability = (BigDecimal) this.getModel().getValue("riskprobability");
            // 风险数值 影响程度　＊ 风险发生概率
            BigDecimal riskvalue = riskimpactdegree.multiply(riskprobability);
            // riskvalue is the product of the degree and the probability as read back from the
            // model. It is rounded half up to two decimals and stored as a Double. For example, 3
            // × 0.45 gives 1.35, and 2.5 × 0.35 = 0.875 becomes 0.88.
            double result = riskvalue.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            this.getModel().setValue("riskvalue",  Double.valueOf(result));
        } else {
            this.getModel().setValue("riskvalue",  null);
        }
    }

    /**
     * riskprobability 风险发生的概率
     */
    private void riskProbabilityChange(Object oldObject, Object newObject, DynamicObject dataEntity,
                                       int rowIndex) {
        // 不关心 0.00 和 null
        BigDecimal newvalue = (BigDecimal) newObject;
        // Mirrors riskImpactDegreeChange, including the null or zero case that clears riskvalue
        // and the requirement for a scheme before a nonzero value is accepted.
        if (newvalue != null && newvalue.compareTo(BigDecimal.ZERO) != 0) {
            DynamicObject riskParaSet = (DynamicObject) this.getModel().getValue("riskparaset");
            if (riskParaSet == null){
                this.getModel().setValue("riskprobability",  null);
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先选择风险参数方案，再填写风险发生概率。",
                                "RiskRegisterEditPlugin_15", "mmc-pmts-formplugin", new Object[0]));
                return;
            }
            String crossPara =  riskParaSet.getString("crosspara");
            Integer maxVal = 0;
            // The axes are swapped relative to the impact degree: with crosspara "B" the
            // probability is capped by verticalaxisscope, otherwise by crossscope. The two fields
            // therefore always take their limits from opposite scope fields of the same scheme.
            if (RiskAxisEnum.DEGREE.getValue().equals(crossPara)){
                maxVal = RiskParaSetUtils.getCrossScopeVal(riskParaSet.getString("verticalaxisscope"));
            } else {
                maxVal = RiskParaSetUtils.getCrossScopeVal(riskParaSet.getString("crossscope"));
            }
            if (maxVal == 0){
                this.getModel().setValue("riskprobability",  null);
                this.getView()
                        .showTipNotification(ResManager.loadKDString("风险参数方案不完整，请先维护风险参数方案，再填写风险发生概率。",
                                "RiskRegisterEditPlugin_16", "mmc-pmts-formplugin", new Object[0]));
                return;
            }
            // A probability above the cap is cleared after the message naming the cap is shown. A
            // probability equal to the cap is kept.
            if (newvalue.compareTo(BigDecimal.valueOf(maxVal)) > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(String
                        .format(ResManager.loadKDString("风险参数方案中，最大影响程度为%s。",
                                "RiskRegisterEditPlugin_7", "mmc-pmts-formplugin", new Object[0]),
                                maxVal));
                this.getView().showTipNotification(sb.toString());
                this.getModel().setValue("riskprobability",  null);
                return;
            }
            // 影响程度 风险影响程度
            BigDecimal riskimpactdegree = (BigDecimal) this.getModel().getValue("riskimpactdegree");
            // 风险发生概率
            BigDecimal riskprobability = (BigDecimal) this.getModel().getValue("riskprobability");
            // 风险数值 影响程度　＊ 风险发生概率
            BigDecimal riskvalue = riskimpactdegree.multiply(riskprobability);
            // Uses the same product and two-decimal half-up rounding as the impact degree, so
            // riskvalue comes out the same whichever of the two fields was edited last.
            double result = riskvalue.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            this.getModel().setValue("riskvalue", Double.valueOf(result));
        } else {
            this.getModel().setValue("riskvalue", null);
        }
    }

    private void projectChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        DynamicObject newProject = (DynamicObject) newObject;
        // A new project keeps the current WBS only when the WBS's projectnum id equals the new
        // project's id. Clearing the project always clears the WBS.
        if (newObject != null) {
            DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs");
            if (wbs != null) {
                if (wbs.getLong("projectnum.id") != newProject.getLong("id")) {
                    this.getModel().setValue("wbs", null);
                }
            }
        } else {
            // 删除wbs
            DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs");
            if (wbs != null) {
                this.getModel().setValue("wbs", null);
            }
        }
        // 删除关联wbs
        this.getModel().setValue("influencewbs", null);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // Every row's responsible person is cleared, because the allowed people come from the
        // project team. An empty entry collection leaves nothing to clear.
        for (int i = 0; i < entryEntity.size(); i++) {
            this.getModel().setValue("riskpersonliablesys_e", null, i);

        }

    }

    private void wbsChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        DynamicObject newWbs = (DynamicObject) newObject;
        // Choosing a WBS while the project is empty fills the project from the WBS's projectnum
        // id. An id of 0 means the WBS has no project, and the project then stays empty.
        if (newObject != null) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            if (project == null) {
                Long projectid = newWbs.getLong("projectnum.id");
                if (projectid != 0) {
                    // 选择包含项目号的wbs,则根据wbs自动填充项目号
                    this.getModel().setValue("project", projectid);
                }
            }
            DynamicObject pmtsTask = (DynamicObject) this.getModel().getValue("pmtstask");
            if (pmtsTask != null) {
                // A selected project task whose wbs id differs from the new WBS is cleared.
                // Clearing the WBS clears any task, which keeps the task inside the chosen WBS.
                if (pmtsTask.getLong("wbs.id") != newWbs.getLong("id")) {
                    // 如果已选中的项目任务的wbs不等于改变后的wbs,则清空项目任务。
                    this.getModel().setValue("pmtstask", null);
                }
            }
        } else {
            // 删除项目任务
            DynamicObject pmtsTask = (DynamicObject) this.getModel().getValue("pmtstask");
            if (pmtsTask != null) {
                this.getModel().setValue("pmtstask", null);
            }
        }
    }

    private void pmtsTaskChange(Object oldObject, Object newObject, DynamicObject dataEntity, int rowIndex) {
        DynamicObject newPmtsTask = (DynamicObject) newObject;
        // A new task fills an empty WBS from its wbs id when that id is nonzero. An already chosen
        // WBS is left as it is, and clearing the task changes nothing else.
        if (newObject != null) {
            DynamicObject wbs = (DynamicObject) this.getModel().getValue("wbs");
            if (wbs == null) {
                Long wbsid = newPmtsTask.getLong("wbs.id");
                if (wbsid != 0) {
                    // 选择包含wbs的项目任务,则根据项目任务自动填充wbs
                    this.getModel().setValue("wbs", wbsid);
                }
            }
        }
    }
}

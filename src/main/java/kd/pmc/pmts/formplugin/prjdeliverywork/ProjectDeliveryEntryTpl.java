/*
 * Fills the entryentity grid of a delivery entry page by reading source bills and target bills
 * through field transfer templates and joining the two. A bar_search or bar_refresh click first
 * gathers validation messages from the extensions whose page number matches the view. getEntryDS
 * then loads rows through the first source template and each target template. fillEntryData writes
 * the resulting rows into the model. Extensions are called in a fixed order: setSrcBillQfilter,
 * setSrcBillData, then setDestBillQfilter and setDestBillData for each target template, and
 * packageEntryData last. Toolbar actions are also checked for permission against the workbench
 * view two levels above this one.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.fieldtransferengin.DataTransferLoader;
import kd.bd.mpdm.business.fieldtransferengin.TransferFieldUtils;
import kd.bd.mpdm.business.helper.BatchMaintainHelper;
import kd.bd.mpdm.common.utils.DataSetRowStructUtil;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.sdk.mmc.pmts.extpoint.IProjectDeliveryEntry;

/**
 * Abstract base for delivery entry plugins that also implements the extension callbacks: its
 * defaults filter by the parent header's project and material and leave the data hooks empty for
 * subclasses to override.
 */
public abstract class ProjectDeliveryEntryTpl extends AbstractFormPlugin implements IProjectDeliveryEntry {

    private static final Log logger = LogFactory.getLog(ProjectDeliveryEntryTpl.class);

    /**
     * Rebuilt at the start of every getEntryDS and read afterwards by fillEntryData, so a fill
     * always uses the page and data mode of the search that produced it; data mode "src" means
     * target bills are not loaded.
     */
    private ProjectDeliveryDataReaderArg dataReaderArg = new ProjectDeliveryDataReaderArg();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the toolbar so beforeItemClick and itemClick are raised for its buttons.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    // @param fv 分录数据包对应的基础资料form视图
    @Override
    public void setValidMsg(String entryPageNumber, IFormView fv, StringBuilder sbStr) {
        // Validation runs against the parent view's model, which holds the header; with no parent
        // view nothing is appended, so the check passes.
        IFormView fvP = fv.getParentView();
        String msgStr = "";
        if (fvP == null) {
            return;
        }
        IDataModel dmP = fvP.getModel();
        DynamicObject projectObj = DynamicObjDataUtil.getDataModelDynamicObjectData(dmP, "project");
        if (projectObj == null) {
            msgStr = ResManager.loadKDString("请录入项目号信息。", "ProjectDeliveryEntryTpl_0", "mmc-pmts-formplugin",
                    new Object[0]);
            sbStr.append(msgStr);
        }

    }

    // @param filedMap key-字段key;value-字段映射定义数据包
    // @param qfLst 原始单据过滤条件集合
    @Override
    public void setSrcBillQfilter(String entryPageNumber, IFormView fv, DynamicObject transf, List<QFilter> qfLst) {
        // Source filters come from the parent header; the mapping rows of the template, keyed by
        // target field name, supply the source field (sourcefieldflag) to compare with the header
        // value.
        IFormView fvP = fv.getParentView();
        if (fvP == null) {
            return;
        }
        // Only mapping rows of field type "0" are looked up.
        Set<String> filedTypeSet =
            Collections.singletonList("0").stream().collect(Collectors.toSet());
        Map<String, DynamicObject> filedMap = TransferFieldUtils.getFieldObjMapByType(transf, filedTypeSet);

        IDataModel dmP = fvP.getModel();
        StringBuilder errStr = new StringBuilder();

        DynamicObject projectObj = DynamicObjDataUtil.getDataModelDynamicObjectData(dmP, "project");
        // A missing project mapping is reported but does not stop the method, so a material filter
        // can still be added; if the header project has primary key 100, the added filter is
        // sourcefieldflag = 100.
        DynamicObject fieldObj = filedMap.get("entryentity.project");
        String sourcefieldflag = "";
        if (fieldObj == null) {
            errStr.append(String.format(ResManager.loadKDString("字段映射定义[%s]缺失项目字段配置。",
                "ProjectDeliveryEntryTpl_3", "mmc-pmts-formplugin", new Object[0]), transf.getString("name")));
        }
        if (projectObj != null && fieldObj != null) {
            sourcefieldflag = fieldObj.getString("sourcefieldflag");
            QFilter qf = new QFilter(sourcefieldflag, "=", projectObj.getPkValue());
            qfLst.add(qf);
        }

        DynamicObject matObj = DynamicObjDataUtil.getDataModelDynamicObjectData(dmP, "materiel");
        fieldObj = filedMap.get("entryentity.materialid");
        if (matObj != null && fieldObj != null) {
            sourcefieldflag = fieldObj.getString("sourcefieldflag");
            QFilter qf = new QFilter(sourcefieldflag, "=", matObj.getPkValue());
            qfLst.add(qf);
        }
        // The tip is shown after the filters are built; if no filter was added, getEntryDS falls
        // back to a never-true condition and loads no rows.
        if (errStr.length() > 0) {
            fv.showTipNotification(errStr.toString());
        }
    }

    @Override
    public String getEntryPageNumber() {
        // The view's entity id is the page number that every proxy call site compares against, so
        // an extension only runs for the page it names.
        return this.getView().getEntityId();
    }

    @Override
    public void setSrcBillData(String entryPageNumber, DataSet srcDS) {
        // 默认不处理其余处理
    }

    // @param filedMap key-字段key;value-字段映射定义数据包
    // @param qfLst 目标单据过滤条件集合
    @Override
    public void setDestBillQfilter(String entryPageNumber, IFormView fv, DynamicObject transf, List<QFilter> qfLst) {
        // Same project filter as the source side, but without the material filter; it is applied
        // to every target template in turn.
        IFormView fvP = fv.getParentView();
        if (fvP == null) {
            return;
        }
        QFilter qf = null;
        IDataModel dmP = fvP.getModel();
        Set<String> filedTypeSet =
            Collections.singletonList("0").stream().collect(Collectors.toSet());
        Map<String, DynamicObject> filedMap = TransferFieldUtils.getFieldObjMapByType(transf, filedTypeSet);
        DynamicObject projectObj = DynamicObjDataUtil.getDataModelDynamicObjectData(dmP, "project");
        DynamicObject fieldObj = filedMap.get("entryentity.project");
        String sourcefieldflag = "";
        StringBuilder errStr = new StringBuilder();
        if (fieldObj == null) {
            errStr.append(String.format(ResManager.loadKDString("字段映射定义[%s]缺失项目字段配置。",
                "ProjectDeliveryEntryTpl_3", "mmc-pmts-formplugin", new Object[0]), transf.getString("name")));
        }

        if (projectObj != null && fieldObj != null) {
            sourcefieldflag = fieldObj.getString("sourcefieldflag");
            qf = new QFilter(sourcefieldflag, "=", projectObj.getPkValue());
            qfLst.add(qf);
        }

        if (errStr.length() > 0) {
            fv.showTipNotification(errStr.toString());
        }
    }

    // @description 设置适配器数据
    public void setAdapterDataList(String entryPageNumber, IFormView fv, List<Map<String, Object>> adapterDataList,
        QFilter qf) {
        // Called once for each target template before its rows load; the rows placed in
        // adapterDataList are collected across all templates and later left-joined onto the source
        // rows by the srcbill keys.
        if (StringUtils.equalsIgnoreCase(entryPageNumber, "pmts_prjd_matreq_entry")) {
            // 物料需求分录示例
        }
    }

    @Override
    public void setDestBillData(String entryPageNumber, DataSet destDS) {
        // 默认不处理其余处理
    }

    @Override
    public void packageEntryData(String entryPageNumber, IDataModel dm, IFormView fv) {

    }

    // ---------------------------------------------以下居于公共处理逻辑---------------------------------------------
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Export is cancelled when the permission check fails; checkOperatePermission returns true
        // when there is no workbench view, so export is then allowed.
        super.beforeItemClick(evt);
        // Desc: ISV 扩展权限拦截 - 导出按钮
        // 注释说明：导出按钮（bar_export）点击前的权限拦截
        if ("bar_export".equals(evt.getItemKey())) {
            if (!this.checkOperatePermission(PERM_EXPORT)) {
                this.showNoPermissionTip(this.getOperateNameByKey("bar_export"));
                evt.setCancel(true);
            }
        }
    }

    // ---------------------------------------------以下居于公共处理逻辑---------------------------------------------
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Search and refresh both reload the whole grid; any other key is ignored here.
        switch (itemKey) {
            case "bar_search":
            case "bar_refresh":
                searchData();
                break;
            case "bar_viewrelation":
                doViewBillRelation();
                break;
            case "bar_exit":
                // Exit closes the grandparent view, and sendFormAction sends the actions queued on
                // that view out through this view.
                IFormView fvP = this.getView().getParentView();
                IFormView fvPP = null;
                if (fvP != null) {
                    fvPP = fvP.getParentView();
                }
                if (fvPP != null) {
                    fvPP.close();
                    this.getView().sendFormAction(fvPP);
                }
                break;
            default:
                break;
        }

    }

    /**
     * @description 查看当前行的单据关系图
     *              从当前选中行读取上游来源单据编号+单据id，将其作为起始单据
     */
    protected void doViewBillRelation() {
        // Needs a current row; without one a tip is shown and nothing opens.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (rowIndex < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一行数据。",
                "ProjectMatReqEntryPlugin_viewrel_0", "mmc-pmts-formplugin", new Object[0]));
            return;
        }
        String billNumberField = getBillRelationNumberField();
        String billIdField = getBillRelationIdField();
        String billNumber = (String)this.getModel().getValue(billNumberField, rowIndex);
        Object billId = this.getModel().getValue(billIdField, rowIndex);
        // A blank number, a null id, or an id of 0 or less counts as having no source bill; an id
        // that is not numeric makes Long.parseLong throw.
        if (StringUtils.isBlank(billNumber) || billId == null || Long.parseLong(String.valueOf(billId)) <= 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("当前行无源单信息，无法查看单据关系图。",
                "ProjectMatReqEntryPlugin_viewrel_1", "mmc-pmts-formplugin", new Object[0]));
            return;
        }
        String businessKey = String.valueOf(billId);
        // The relation graph starts from the row's source bill number, with its id passed as a
        // string.
        BizFlowUtil.showBillRelation(this.getView(), billNumber, businessKey, "all");
    }

    /**
     * 源单编号字段key，用于查看单据关系图时获取上游源单编号（BillNo）。
     * 默认读取分录内置字段srcbillnumber；各子类可重写。
     */
    protected String getBillRelationNumberField() {
        return "srcbillnumber";
    }

    /**
     * 源单id字段key，用于查看单据关系图时获取上游源单id（pk）。
     * 默认读取分录内置字段srcbillid；各子类可重写。
     */
    protected String getBillRelationIdField() {
        return "srcbillid";
    }

    private void searchData() {
        // 获取主界面
        IFormView fv = this.getView();
        // 检查相关校验
        StringBuilder msgSbStr = new StringBuilder();
        // All matching extensions get to add messages before any data loads; any message aborts
        // the search and leaves the grid as it was.
        PluginProxy<IProjectDeliveryEntry> proxy = this.getDeliveryEntryProxy();
        proxy.callAfter(p -> {
            if (StringUtils.equalsIgnoreCase(p.getEntryPageNumber(), fv.getEntityId())) {
                p.setValidMsg(fv.getEntityId(), fv, msgSbStr);
            }
            return null;
        });
        if (msgSbStr.length() > 0) {
            // 校验不通过
            fv.showTipNotification(msgSbStr.toString());
            return;
        }
        // The Algo context is closed once the fill finishes; when getEntryDS returns null (no
        // source template), the grid is not touched.
        try (AlgoContext context = Algo.newContext()) {
            DataSet srcDS = this.getEntryDS();
            if (srcDS != null) {
                fillEntryData(srcDS);
            }
        }
    }

    /**
     * Runs as a pipeline: load the source rows, run the source data hook, load and union the
     * target rows of every target template, merge the adapter rows, then join source to target
     * unless the mode is "src".
     */
    private DataSet getEntryDS() {
        DataSet srcDS = null;
        IFormView parentView = this.getView().getParentView();
        IPageCache parentViewPageCache = (parentView != null) ? parentView.getPageCache() : null;
        // 获取入口参数
        dataReaderArg = new ProjectDeliveryDataReaderArg();
        dataReaderArg.setmMatchEntryModelPage(this.getView().getEntityId());
        // The data mode comes from the parent view's page cache; a blank value keeps the default
        // mode of the new argument.
        String dataMode = null == parentViewPageCache ? null : parentViewPageCache.get("dataMode");
        if (StringUtils.isNotBlank(dataMode)) {
            dataReaderArg.setmDataMode(dataMode);
        }

        PluginProxy<IProjectDeliveryEntry> proxy = this.getDeliveryEntryProxy();
        IFormView fv = this.getView();
        // 获取所有的字段转单映射关系表
        List<DynamicObject> transfLst = ProjectDeliveryEntryTpl.getTransAssMap(dataReaderArg.getmMatchEntryModelPage(),
            "src");
        // Without a source template the result is null and fillEntryData is skipped.
        if (transfLst.isEmpty()) {
            return srcDS;
        }
        // Only the first matching source template is used, even when several match.
        DynamicObject transfObj = transfLst.get(0);
        // TODO 此处需要加缓存处理
        DataTransferLoader dataLoader = new DataTransferLoader(transfObj.getString("srcbill.number"),
            dataReaderArg.getmMatchEntryModelPage());
        List<QFilter> qfLst = new ArrayList<>(16);
        proxy.callAfter(p -> {
            if (StringUtils.equalsIgnoreCase(p.getEntryPageNumber(), dataReaderArg.getmMatchEntryModelPage())) {
                p.setSrcBillQfilter(dataReaderArg.getmMatchEntryModelPage(), this.getView(), transfObj, qfLst);
            }
            return null;
        });
        // 放到具体子类
        // 根据主页面的数据进行条件过滤
        QFilter qf = mergeQFilters(qfLst);
        // A never-true filter keeps an empty filter list from loading every source bill.
        if (qf == null || qfLst.isEmpty()) {
            qf = QFilter.of("1!=1");
        }

        if (logger.isInfoEnabled()) {
            logger.info(String.format("srcNumber=[%s],srcQfilter=[%s]", transfObj.getString("srcbill.number"),
                String.valueOf(qf)));
        }

        // 执行字段转换获取原始单据的结果数据
        dataLoader.setBillFieldTransfer(transfObj);
        // The loader applies the template's field mapping, so each map is keyed by a page field
        // name.
        List<Map<String, Object>> srcDataLst = dataLoader.loadDestData(Arrays.asList(qf.toArray()));
        RowMeta srcRowMeta = DataSetRowStructUtil.getRowMeta(dataReaderArg.getmMatchEntryModelPage(), "entryentity",
            dataLoader.getDestFields());
        // The adapter structure uses the six srcbill and assbill key fields of the page's
        // entryentity.
        RowMeta adapterRowMeta = DataSetRowStructUtil.getRowMeta(dataReaderArg.getmMatchEntryModelPage(), "entryentity",
            this.getAdpterFieldSet());
        srcDS = DataSetRowStructUtil.getBuildDataSet(this.getClass().getSimpleName(), srcRowMeta, srcDataLst);

        srcDataLst.clear();
        srcDataLst = null;

        // transfLst now holds the target templates; logRemovedFields later looks up field origins
        // in this list.
        transfLst = ProjectDeliveryEntryTpl.getTransAssMap(dataReaderArg.getmMatchEntryModelPage(), "tar");
        // 构建目标单据的空数据结构
        DataSet destAllDS = createDestDS(transfLst, dataReaderArg.getmMatchEntryModelPage());

        // 适配器结果
        List<Map<String, Object>> adapterDataList = new ArrayList<>(16);

        // Effectively final copy so the lambda can capture it.
        DataSet srcDSTemp = srcDS;
        proxy.callAfter(p -> {
            if (StringUtils.equalsIgnoreCase(p.getEntryPageNumber(), dataReaderArg.getmMatchEntryModelPage())) {
                p.setSrcBillData(dataReaderArg.getmMatchEntryModelPage(), srcDSTemp);
            }
            return null;
        });

        // 先执行初始化处理，留给子类处理结构处理等
        for (DynamicObject transf : transfLst) {
            DynamicObject srcbill = transf.getDynamicObject("srcbill");
            DynamicObject destbill = transf.getDynamicObject("destbill");
            // 不可能为空值
            String srcNumber = srcbill.getString("number");
            List<Map<String, Object>> adapterDestDataList = new ArrayList<>();
            // In "src" mode every target template is skipped, leaving destAllDS empty.
            if (StringUtils.equalsIgnoreCase(dataReaderArg.getmDataMode(), "src")) {
                continue;
            }
            List<QFilter> destQfLst = new ArrayList<>(16);
            proxy.callAfter(p -> {
                if (StringUtils.equalsIgnoreCase(p.getEntryPageNumber(), dataReaderArg.getmMatchEntryModelPage())) {
                    p.setDestBillQfilter(dataReaderArg.getmMatchEntryModelPage(), fv, transf, destQfLst);
                }
                return null;
            });
            QFilter destQf = mergeQFilters(destQfLst);
            // 如果为空，给定一个不可能成立的条件
            if (destQf == null || destQfLst.isEmpty()) {
                // As on the source side, an empty filter list becomes 1!=1, so the template loads
                // no rows instead of all rows.
                destQf = QFilter.of("1!=1");
            }
            if (logger.isInfoEnabled()) {
                logger.info(String.format("destNumber=[%s],destQfilter=[%s]", srcNumber, destQf.toString()));
            }
            // Each target template is loaded with its own source and target bill numbers.
            DataTransferLoader loader = new DataTransferLoader(srcNumber, destbill.getString("number"));
            loader.setBillFieldTransfer(transf);

            this.setAdapterDataList(dataReaderArg.getmMatchEntryModelPage(), this.getView(), adapterDestDataList,
                destQf);
            List<Map<String, Object>> destData = loader.loadDestData(Arrays.asList(destQf.toArray()));
            RowMeta destRowMeta = destAllDS.getRowMeta();
            // Built with destAllDS's row structure so the union lines up column for column.
            DataSet destDS = DataSetRowStructUtil.getBuildDataSet(this.getClass().getSimpleName(), destRowMeta,
                destData);
            destData.clear();
            destData = null;

            proxy.callAfter(p -> {
                if (StringUtils.equalsIgnoreCase(p.getEntryPageNumber(), dataReaderArg.getmMatchEntryModelPage())) {
                    p.setDestBillData(dataReaderArg.getmMatchEntryModelPage(), destDS);
                }
                return null;
            });

            // 合并
            destAllDS = destAllDS.union(destDS);
            adapterDataList.addAll(adapterDestDataList);
        }

        // The field set is a separate set, so removing names from it leaves the dataset's
        // structure unchanged.
        Set<String> srcFieldSet = TransferFieldUtils.getFieldSet((srcDS.getRowMeta()));
        if (!adapterDataList.isEmpty()) {
            // 适配器结果合并到srcDS
            DataSet adapterDS = DataSetRowStructUtil.getBuildDataSet(this.getClass().getSimpleName(), adapterRowMeta,
                adapterDataList);
            Set<String> adapterFieldSet = TransferFieldUtils.getFieldSet((adapterDS.getRowMeta()));
            // The adapter side supplies the key fields, so they are dropped from the source
            // selection to avoid duplicate names.
            srcFieldSet.removeAll(adapterFieldSet);

            // A left join on the three srcbill keys keeps every source row, whether or not an
            // adapter row matches it.
            srcDS = srcDS.leftJoin(adapterDS).on("srcbillnumber", "srcbillnumber").on("srcbillid", "srcbillid")
                .on("srcbillentryid", "srcbillentryid")
                .select(srcFieldSet.toArray(new String[] {}), adapterFieldSet.toArray(new String[] {})).finish();
        }

        // Recomputed because the adapter join may have changed the source structure.
        srcFieldSet = TransferFieldUtils.getFieldSet((srcDS.getRowMeta()));
        // 对于字段源单字段之间有冲突的时候，以目标单据的字段为准
        Set<String> destFieldSet = TransferFieldUtils.getFieldSet((destAllDS.getRowMeta()));
        // 消除适配器结果字段
        destFieldSet.removeAll(this.getAdpterFieldSet());
        // 处理项目
        destFieldSet.remove("project");

        // Logged before the removal, while the overlap between the two sets can still be computed.
        logRemovedFields(srcFieldSet, destFieldSet, transfLst);
        // Where a field name exists on both sides, the target value wins; for example, if both
        // have qty, only the target's qty is selected.
        srcFieldSet.removeAll(destFieldSet);

        // With no target field left to add, the join would contribute nothing, so the mode is
        // switched to "src" and the join is skipped.
        if (destFieldSet.isEmpty()) {
            // 外界无法修改的时候，会导致一直刷新出src的单据，后续可能会处理
            dataReaderArg.setmDataMode("src");
        }

        if (!StringUtils.equalsIgnoreCase(dataReaderArg.getmDataMode(), "src")) {
            // 执行合并,即原始单据与目标单据关联
            // TODO 此处这个会导致以指定顺序记录，存在风险，所以不同业务模板需要重写
            srcDS = srcDS.join(destAllDS).on("assbillnumber", "srcbillnumber").on("assbillid", "srcbillid")
                .on("assbillentryid", "srcbillentryid")
                .select(srcFieldSet.toArray(new String[] {}), destFieldSet.toArray(new String[] {})).finish();
        }

        // Returns an open dataset; fillEntryData reads it and closes it.
        return srcDS;
    }

    private void fillEntryData(DataSet srcDS) {
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        // 获取表体中的无主身份的所有字段组成
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        DataEntityPropertyCollection propMap = entrys.getDynamicObjectType().getProperties();
        // Counts rows with distinct set to false on a copy, leaving srcDS itself to be iterated by
        // the fill loop below.
        int totalRows = srcDS.copy().count("srcbillid", false);

        PluginProxy<IProjectDeliveryEntry> proxy = this.getDeliveryEntryProxy();

        // Checked before the grid is cleared, so a result of 100001 rows throws and the existing
        // rows stay.
        if (totalRows > 100000) {
            throw new KDBizException(ResManager.loadKDString("请增加过滤条件，查询数据量超过10w。",
                "ProjectDeliveryEntryTpl_1", "mmc-pmts-formplugin", new Object[0]));
        }
        // 删除所有分录
        dm.deleteEntryData("entryentity");
        // 注册视图填充中，填充前不能执行相关数据校验
        dm.beginInit();
        // 批量添加行数据
        if (totalRows > 0) {
            // All rows are created up front so dataset row n can be written to entry row n by
            // index; with 3 rows, curIndex runs 0, 1, 2.
            dm.batchCreateNewEntryRow("entryentity", totalRows);
        }

        // 不能填充的字段，以免不影响单据控制策略，后续需要扩展成独立的配置字段，而不是当前的这一句
        // 配置中其实就有对应的界面控件的配置，所以通过是否存在来判断该字段组是不是有效字段
        Map<String, ControlAp<?>> key2Ap = getAllDesignerControlAp(getEntryPageNumber());
        // Fields placed in the designer's filtergrp group are never overwritten by the fill; if
        // the group is missing or is not an entry field group, no field is excluded.
        Set<String> fieldKeys = getGroupFieldKeys(key2Ap, "filtergrp").stream().collect(Collectors.toSet());
        // 执行数据填充
        try {
            int curIndex = -1;
            RowMeta rowMeta = srcDS.getRowMeta();
            Field[] fields = rowMeta.getFields();
            while (srcDS.hasNext()) {
                Row row = srcDS.next();
                curIndex++;
                for (Field field : fields) {
                    String fieldName = field.getName();
                    // A dataset column is written only when the entry type has a property of the
                    // same name.
                    if (propMap.containsKey(fieldName) && !fieldKeys.contains(fieldName)) {// form内没有定义的字段不填
                        dm.setValue(fieldName, row.get(fieldName), curIndex);
                    }
                }
            }
        } finally {
            // Closed even when setValue fails partway through the rows.
            srcDS.close();
        }

        // packageEntryData runs after the fill and before endInit, so extensions adjust the rows
        // while the model is still in init mode.
        proxy.callAfter(p -> {
            if (StringUtils.equalsIgnoreCase(p.getEntryPageNumber(), dataReaderArg.getmMatchEntryModelPage())) {
                p.packageEntryData(dataReaderArg.getmMatchEntryModelPage(), dm, fv);
            }
            return null;
        });

        dm.endInit();
        // The grid is refreshed once, after init mode ends, instead of once per value set.
        fv.updateView("entryentity");
    }

    // 获取匹配当前分录页面且数据类型一致的转换模板
    private static List<DynamicObject> getTransAssMap(String destNumber, String datatype) {
        // 获取所有与本表相关的模板
        Map<Object, DynamicObject> transfMap = TransferFieldUtils.getFieldAssMap(destNumber, null);
        // A null template map is treated as having no templates.
        if (transfMap == null) {
            transfMap = new HashMap<>(16);
        }
        List<DynamicObject> matchedPageLst = new ArrayList<>(16);
        for (Map.Entry<Object, DynamicObject> entry : transfMap.entrySet()) {
            DynamicObject transferObj = entry.getValue();
            DynamicObjectCollection entryRows = transferObj.getDynamicObjectCollection("entryentity");
            int matchResNum = 0;
            for (DynamicObject entryRow : entryRows) {
                String destentityflag = entryRow.getString("destentityflag");
                String calculateexc = entryRow.getString("calculateexc");
                // Quotes are stripped so that a stored value of "\"pmts_prjd_matreq_entry\""
                // compares equal to pmts_prjd_matreq_entry.
                calculateexc = calculateexc != null ? calculateexc.replace("\"", "") : "";
                if (StringUtils.equalsIgnoreCase(destentityflag, "match_entrymd_page")
                    && StringUtils.equalsIgnoreCase(calculateexc, destNumber)) {
                    matchResNum++;
                    continue;
                }
                if (StringUtils.equalsIgnoreCase(destentityflag, "entryentity.datatype")
                    && StringUtils.equalsIgnoreCase(calculateexc, datatype)) {
                    matchResNum++;
                }
            }
            // A template is kept when its mapping rows give two hits in total, normally one row
            // naming this page under match_entrymd_page and one naming the datatype ("src" or
            // "tar") under entryentity.datatype.
            if (matchResNum == 2) {
                matchedPageLst.add(transferObj);
            }

        }
        return matchedPageLst;

    }

    private DataSet createDestDS(List<DynamicObject> transfLst, String destNumber) {
        // Uses the fields of the entryentity mapping rows of all target templates, minus the
        // assbill keys that the source side joins on.
        Set<String> fieldSet = TransferFieldUtils.getFieldSet(transfLst, "entryentity");
        // 搜索目标单据的所有字段，用于后续合并空数据
        fieldSet.removeAll(this.getTarFieldSet());
        RowMeta rowMeta =
            DataSetRowStructUtil.getRowMeta(destNumber, "entryentity", fieldSet);
        Algo algo = Algo.create(this.getClass().getSimpleName());
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        // The dataset has no rows; it only serves as the base structure for the union.
        return builder.build();
    }

    private Set<String> getTarFieldSet() {
        Set<String> filedSet = new HashSet<>(16);
        filedSet.add("assbillnumber");
        filedSet.add("assbillid");
        filedSet.add("assbillentryid");
        return filedSet;
    }

    // 记录被目标单据字段覆盖而从源单字段中移除的字段及其所属转换模板
    private void logRemovedFields(Set<String> srcFieldSet, Set<String> destFieldSet, List<DynamicObject> transfLst) {
        if (!logger.isInfoEnabled()) {
            return;
        }
        // Only the fields present on both sides, which the target side overrides, are reported.
        Set<String> removedFields = new HashSet<>(srcFieldSet);
        removedFields.retainAll(destFieldSet);
        if (removedFields.isEmpty()) {
            return;
        }
        StringBuilder logMsg =
            new StringBuilder("[PMTS_DELIVERY_FIELD_REMOVE] fields removed from srcFieldSet by destFieldSet: ");
        for (String removedField : removedFields) {
            logMsg.append("[").append(removedField).append(" -> ");
            String templateNumber = "";
            // Each field is attributed to the first template that has a mapping row whose
            // destentityflag is "entryentity." plus the field name; "qty" would match
            // "entryentity.qty", and a field with no match is logged as unknown.
            for (DynamicObject transf : transfLst) {
                DynamicObjectCollection rows = transf.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : rows) {
                    String destentityflag = row.getString("destentityflag");
                    if (destentityflag != null && destentityflag.equals("entryentity." + removedField)) {
                        templateNumber = transf.getString("number");
                        break;
                    }
                }
                if (!templateNumber.isEmpty()) {
                    break;
                }
            }
            logMsg.append(templateNumber.isEmpty() ? "unknown" : templateNumber).append("] ");
        }
        logger.info(logMsg.toString());
    }

    /**
     * The six key fields are removed from the target field set, so they always come from the
     * source or adapter side.
     */
    private Set<String> getAdpterFieldSet() {
        Set<String> filedSet = new HashSet<>(16);
        filedSet.add("srcbillnumber");
        filedSet.add("srcbillid");
        filedSet.add("srcbillentryid");

        filedSet.add("assbillnumber");
        filedSet.add("assbillid");
        filedSet.add("assbillentryid");
        return filedSet;
    }

    private Map<String, ControlAp<?>> getAllDesignerControlAp(String formNumber) {
        // The form is loaded in the current request's language; runtime entity metadata is bound
        // only when the read returns EntityMetadata.
        String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
        String localeId = RequestContext.get().getLang().toString();

        Map<String, Object> designerMetadata = BatchMaintainHelper.loadDesignerMetadata(formId, localeId, true);
        FormMetadata formMeta = (FormMetadata)new FormMetadataConverter().convertTo(designerMetadata);
        AbstractMetadata abstractMetadata = MetadataDao.readRuntimeMeta(formId, MetaCategory.Entity);
        if (abstractMetadata instanceof EntityMetadata) {
            formMeta.bindEntityMetadata((EntityMetadata)abstractMetadata);
        }
        List<ControlAp<?>> controlAps = formMeta.getItems();
        return controlAps.stream().collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
    }

    private List<String> getGroupFieldKeys(Map<String, ControlAp<?>> key2Ap, String groupKey) {
        ControlAp<?> groupControl = key2Ap.get(groupKey);
        // A missing key or a control that is not an entry field group gives an empty list; items
        // with null keys are dropped.
        if (!(groupControl instanceof EntryFieldGroupAp)) {
            return Collections.emptyList();
        }
        return ((EntryFieldGroupAp)groupControl).getItems().stream().map(AbstractElement::getKey)
            .filter(Objects::nonNull).collect(Collectors.toList());
    }

    // 获取插件代理器
    private PluginProxy<IProjectDeliveryEntry> getDeliveryEntryProxy() {
        // callAfter runs the given function for each extension under
        // MMC_PMTS_PROJECTDELIVERYENTRY_EXT, and every call site filters those extensions by page
        // number itself.
        return PluginProxy.create(this, IProjectDeliveryEntry.class, "MMC_PMTS_PROJECTDELIVERYENTRY_EXT", null);
    }

    /**
     * 以and方式合并过滤条件集合，忽略其中的null值
     *
     * @param filters 过滤条件集合
     * @return 合并后的过滤条件，无有效条件时返回null
     */
    private QFilter mergeQFilters(List<QFilter> filters) {
        // Null entries are skipped; [null, a, b] gives a.and(b), and a list of only nulls, or an
        // empty list, gives null.
        QFilter result = null;
        for (QFilter qf : filters) {
            if (qf == null) {
                continue;
            }
            if (result == null) {
                result = qf;
            } else {
                result = result.and(qf);
            }
        }
        return result;
    }

    // ===================== ISV 扩展权限拦截 =====================

    /** 权限点ID */
    protected static final String PERM_SHIP = "5Q1+OV7==O1C";      // bar_ship 发货权限点
    protected static final String PERM_RETURN = "5Q1+RGG2CUER";   // bar_return 退货权限点
    protected static final String PERM_EXPORT = "5Q1+VCLD4ZPX";  // bar_export 导出权限点
    protected static final String PERM_ADD_SINGLE = "5Q1///N2G0PS";
    protected static final String PERM_ADD_BATCH = "5Q1/1ZSSR/1/";

    /**
     * Application id passed as the second argument of every permission check.
     */
    private static final String BIZ_APP_ID = "25VIAUN2CH8U";

    /**
     * Desc: 检查当前用户是否有指定权限点
     * If: 获取工作台实体编码 → 调用 PermissionServiceHelper.checkPermission
     *
     * @param permItemId 权限点ID
     * @return true=有权限，false=无权限
     */
    protected boolean checkOperatePermission(String permItemId) {
        // Without a workbench view there is nothing to check against, so the operation is allowed.
        String entityNumber = getWorkbenchEntityNumber();
        if (entityNumber == null) {
            return true;
        }
        long userId = RequestContext.get().getCurrUserId();
        // The check uses the current user, the workbench view's entity number and the given
        // permission item.
        return PermissionServiceHelper.checkPermission(userId, BIZ_APP_ID, entityNumber, permItemId);
    }

    /**
     * Desc: 从当前表单上下文获取工作台实体编码
     * If: 从 this.getView().getParentView().getParentView() 获取工作台 EntityId
     */
    private String getWorkbenchEntityNumber() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IFormView grandParentView = parentView.getParentView();
            if (grandParentView != null) {
                return grandParentView.getEntityId();
            }
        }
        return null;
    }

    /**
     * Desc: 按操作 Key 进行权限拦截
     * If: 根据操作 Key 找到对应权限点并检查；无权限则 setCancel(true) + 提示
     *
     * @param operateKey  按钮/菜单的 Key
     * @param args        行操作事件参数，用于设置 setCancel(true)
     * @return true=有权限，false=无权限
     */
    protected boolean checkOperatePermByKey(String operateKey, BeforeDoOperationEventArgs args) {
        // Keys without a mapped permission item are always allowed; only ship, return and export
        // are checked.
        String permItemId = getPermItemIdByOperateKey(operateKey);
        if (permItemId == null) {
            return true;
        }
        if (!checkOperatePermission(permItemId)) {
            args.setCancel(true);
            showNoPermissionTip(getOperateNameByKey(operateKey));
            return false;
        }
        return true;
    }

    /**
     * 按钮KEY → 权限点ID 映射
     *
     * @param operateKey 按钮/菜单 Key
     * @return 权限点ID或null
     */
    protected String getPermItemIdByOperateKey(String operateKey) {
        switch (operateKey) {
            case "bar_ship":
                return PERM_SHIP;
            case "bar_return":
                return PERM_RETURN;
            case "bar_export":
                return PERM_EXPORT;
            default:
                return null;
        }
    }

    /**
     * 操作KEY → 中文名称
     *
     * @param operateKey 按钮/菜单 Key
     * @return 操作名称
     */
    protected String getOperateNameByKey(String operateKey) {
        // An unknown key is returned as its own display name.
        switch (operateKey) {
            case "bar_ship":
                return ResManager.loadKDString("发货", "ProjectDeliveryEntryTpl_perm_ship", "mmc-pmts-formplugin");
            case "bar_return":
                return ResManager.loadKDString("退货", "ProjectDeliveryEntryTpl_perm_return", "mmc-pmts-formplugin");
            case "bar_export":
                return ResManager.loadKDString("导出", "ProjectDeliveryEntryTpl_perm_export", "mmc-pmts-formplugin");
            default:
                return operateKey;
        }
    }

    /**
     * Desc: setVisible 动态控按钮可见性（子类根据需要调用）
     */
    protected void setBarVisibleByPermission(String barKey, String permItemId) {
        // Hides the button when the check fails; with no workbench view the check returns true and
        // the button stays visible.
        boolean hasPerm = checkOperatePermission(permItemId);
        this.getView().setVisible(hasPerm, new String[]{barKey});
    }

    /**
     * Desc: 无权限时给用户提示
     */
    protected void showNoPermissionTip(String operateName) {
        // The operation name is put into the localized message, so the text names the specific
        // action that was denied.
        String msg = String.format(
            ResManager.loadKDString(
                "无\"项目发货平台\"的\"%s\"权限，请联系管理员。",
                "ProjectDeliveryEntryTpl_no_perm",
                "mmc-pmts-formplugin"), operateName);
        this.getView().showErrorNotification(msg);
    }

}

/*
 * Builds a status-marking dialog at runtime and saves the chosen status onto a risk register bill.
 * beforeBindData fetches all risk statuses and sorts them by type into add, in-progress and close
 * lists. It then adds to "contentpanel" a flex panel holding one radio group with one radio per
 * status, and disables the add-type radios. On the "btnok" operation, save reads the chosen status
 * id and refuses if the bill's current status type is "100"; otherwise it writes the new status,
 * returns a success map to the parent and closes. The bill id comes from the "statusflagid" custom
 * parameter set by the list that opened the dialog.
 */
package kd.pmc.pmrp.formplugin.tpl.risk;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmrp.enums.RiskStatusTypeEnum;
import kd.pmc.pmrp.util.CommonUtils;
import kd.pmc.pmrp.util.RiskStatusUtils;

public class StatusFlagEditPlugin extends AbstractFormPlugin implements RowClickEventListener {

	/**
	 * The radio group control and every radio's group setting share this key, so reading it from
	 * the model gives the chosen radio's item value.
	 */
	private static final String KEY_RADIOGROUP = "statustaggroup";
	private final static String KEY_RADIOGROUP_FLEX = "stageRaiodGroupFlex";
	
	@Override
	public void beforeBindData(EventObject e) {
		 super.beforeBindData(e);
		 Container statusPanel = this.getView().getControl("contentpanel");
		 Map<String, List<Map<String, Object>>> riskMap = getRiskStatus();
		 FlexPanelAp stageRaiodGroupFlex = createStageRaiodGroupFlex(riskMap);
		 List<Map<String, Object>> list = new ArrayList<>();
		 list.add(stageRaiodGroupFlex.createControl());
		 statusPanel.addControls(list);
		 // Disabling by number works because addRadio gives each radio the status number as its
		 // key, so add-type statuses are shown but cannot be picked.
		 List<Map<String, Object>> addList =  riskMap.get("add");
		 if(addList != null && !addList.isEmpty()) {
			 int size = addList.size();
			 for(int i = 0; i < size; i++) {
				Map<String, Object> map = addList.get(i);
				this.getView().setEnable(Boolean.FALSE, map.get("number").toString());
			 }
		 }
	}
	
	/**
	 * Every status lands in exactly one list: a type equal to ADD's value goes to add, one equal
	 * to CLOSE's value goes to close, and any other, including an unknown type, counts as in
	 * progress. An empty query result still gives all three keys, each with an empty list.
	 */
	private Map<String, List<Map<String, Object>>> getRiskStatus() {
		Map<String, List<Map<String, Object>>> map = new HashMap<>();
		List<Map<String, Object>> addList = new ArrayList<>(1);
		List<Map<String, Object>> closeList = new ArrayList<>(1);
		List<Map<String, Object>> haveInHandList = new ArrayList<>(16);
		List<Map<String, Object>> list = RiskStatusUtils.queryRiskStatus();
		if(!list.isEmpty()) {
			int size = list.size();
			for(int i = 0; i < size; i++) {
				if(RiskStatusTypeEnum.ADD.getValue().equals(list.get(i).get("type"))) {
					addList.add(list.get(i));
				} else if(RiskStatusTypeEnum.CLOSE.getValue().equals(list.get(i).get("type"))) {
					closeList.add(list.get(i));
				} else {
					haveInHandList.add(list.get(i));
				}
			}
		}
		map.put("add", addList);
		map.put("close", closeList);
		map.put("haveInHand", haveInHandList);
		return map;
	}
	
	 private FlexPanelAp createStageRaiodGroupFlex(Map<String, List<Map<String, Object>>> riskMap) {
	        FlexPanelAp statusRaiodGroupFlex = createFlex(KEY_RADIOGROUP_FLEX);
	        // The group field goes in first, and the radios follow in the order add, in progress,
	        // close.
	        statusRaiodGroupFlex.getItems().add(this.createRadioGroupField());
	        addRadio(statusRaiodGroupFlex, riskMap.get("add"));
	        addRadio(statusRaiodGroupFlex, riskMap.get("haveInHand"));
	        addRadio(statusRaiodGroupFlex, riskMap.get("close"));
	        return statusRaiodGroupFlex;
	 }
	 
	 private void addRadio(FlexPanelAp statusRaiodGroupFlex, List<Map<String, Object>> list) {
		 if(list != null && !list.isEmpty()) {
			 int size = list.size();
			 for(int i = 0; i < size; i++) {
				 Map<String, Object> map = list.get(i);
				 // Each radio takes the status number as its key, the name as its caption and the
				 // id as its item value, so after a pick the group's value is that id as text. A
				 // null number, name or id fails on toString.
				 FieldAp radioAp = this.createRadioField(map.get("number").toString(), new LocaleString(map.get("name").toString()), 
						 map.get("id").toString(), KEY_RADIOGROUP);
				 statusRaiodGroupFlex.getItems().add(radioAp);
			 }
		 }
	 }
	
	 private FlexPanelAp createFlex(String key) {
	        FlexPanelAp flex = new FlexPanelAp();
	        flex.setKey(key);
	        flex.setGrow(1);
	        flex.setShrink(1);
	        Style style = new Style();
	        Margin margin = new Margin();
	        margin.setTop("10px");
	        style.setMargin(margin);
	        flex.setStyle(style);
	        return flex;
	   }
	 
	 private FieldAp createRadioGroupField() {
	        FieldAp radioGroupAp = new FieldAp();
	        radioGroupAp.setId(KEY_RADIOGROUP);
	        radioGroupAp.setKey(KEY_RADIOGROUP);
	        RadioGroupField radioGroupField = new RadioGroupField();
	        radioGroupField.setId(KEY_RADIOGROUP);
	        radioGroupField.setKey(KEY_RADIOGROUP);
	        radioGroupAp.setField(radioGroupField);
	        radioGroupAp.setFieldStyle(1);
	        radioGroupAp.setFireUpdEvt(true);
	        return radioGroupAp;
	 }
	 
	 private FieldAp createRadioField(String key, LocaleString caption, String value, String radiogroup) {
	        FieldAp radioAp = new FieldAp();
	        radioAp.setId(key);
	        radioAp.setKey(key);
	        radioAp.setName(caption);
	        radioAp.setWidth(new LocaleString("100px"));
	        radioAp.setHeight(new LocaleString("32px"));
	        radioAp.setFireUpdEvt(true);
	        RadioField radioField = new RadioField();
	        radioField.setId(key);
	        radioField.setKey(key);
	        radioField.setGroup(radiogroup);
	        radioField.setItems(value);
	        radioAp.setField(radioField);
	        return radioAp;
	   }
	   
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only "btnok" triggers the save, and cancelling e inside save stops that operation.
        if(StringUtils.equals(operateKey, "btnok")) {
        	save(e);
        }
	}
	
	private void save(BeforeDoOperationEventArgs e) {
		Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
		// Without this parameter nothing is checked or saved, and the operation goes ahead.
		if(paramsMap.get("statusflagid") != null) {
			String riskstatus = (String) this.getModel().getValue(KEY_RADIOGROUP);
			if(riskstatus == null || riskstatus.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要标记的状态。", "StatusFlagEditPlugin_0", "mmc-pmts-formplugin", new Object[] {}), 3000);
				e.setCancel(true);
				return;
			}
			String id = paramsMap.get("statusflagid").toString();
			String selectFields = CommonUtils.getSelects(new String[] {"id", "riskstatus"});
			// The parameter is turned into text and parsed, so a non-numeric value throws
			// NumberFormatException.
			QFilter idsFilter = new QFilter("id", "=", Long.parseLong(id));
			DynamicObject riskRegister = BusinessDataServiceHelper.loadSingle("pmrp_riskregister", selectFields, new QFilter[] {idsFilter});
			// The type checked belongs to the bill's stored current status, not the new choice, so
			// a bill whose status type is "100" cannot be remarked to anything.
			String riskStatusId = riskRegister.getDynamicObject("riskstatus").getPkValue().toString();
			DynamicObjectCollection statusRows = QueryServiceHelper.query("pmrp_riskstatus", "type", new QFilter("id", "=", Long.valueOf(Long.parseLong(riskStatusId))).toArray());
			if(!statusRows.isEmpty()) {
				String type = (String) statusRows.get(0).get("type");
				if(StringUtils.equals(type, RiskStatusTypeEnum.CLOSE.getValue())) {
					this.getView().showTipNotification(ResManager.loadKDString("风险已关闭，不能标记。", "StatusFlagEditPlugin_1", "mmc-pmts-formplugin", new Object[] {}), 3000);
					e.setCancel(true);
					return;
				}
			}
			// The radio value is the status id as text, so it is parsed to a long before being set
			// as the reference.
			riskRegister.set("riskstatus", Long.parseLong(riskstatus));
			SaveServiceHelper.save(new DynamicObject[] {riskRegister});
			// This non-null map makes the list's closedCallBack show its notice and refresh, and
			// the dialog closes only on this path.
			Map<String, Object> map = new HashMap<>(1);
			map.put("status", "success");
			this.getView().returnDataToParent(map);
			this.getView().close();
		}
	}
	
}

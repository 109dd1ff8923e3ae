/*
 * Declares a form plugin that also implements the value-selection listener, with every overridden
 * event hook left empty, so attaching it adds no behaviour of its own.
 */
package kd.pmc.pmrp.formplugin.tpl.risk;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RiskResponseEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {	
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
	}


	@Override
	public void beforeBindData(EventObject e) {
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs event) {
	}


}

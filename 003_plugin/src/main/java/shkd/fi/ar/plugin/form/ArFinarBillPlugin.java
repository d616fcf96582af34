/*
 * Keeps the asstacttype field visible on the bill form, both when a new bill is created and after
 * changes to its data.
 */
package shkd.fi.ar.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.sdk.plugin.Plugin;

public class ArFinarBillPlugin  extends AbstractBillPlugIn implements Plugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		this.getView().setVisible(true, "asstacttype");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		this.getView().setVisible(true, "asstacttype");
		// Redraws the control so the visibility just set shows on screen; e is never checked, so
		// every changed field triggers this.
		this.getView().updateView("asstacttype");

	}
}

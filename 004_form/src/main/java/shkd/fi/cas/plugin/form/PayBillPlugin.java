/*
 * After data binding, shows the advconap control on a payment bill whose bill type is one of two
 * types named in BillTypeConstants.
 */
package shkd.fi.cas.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.consts.BillTypeConstants;
import kd.sdk.plugin.Plugin;

public class PayBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object value = this.getModel().getValue("billtype");
        if (value != null) {
            DynamicObject billtype = (DynamicObject) value;
            // The control is only ever made visible here; for any other type, or when billtype is
            // empty, its visibility is left unchanged.
            if (BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())
                    || BillTypeConstants.PAYBILL_SYN.equals(billtype.getPkValue()))
                this.getView().setVisible(true, "advconap");
        }
    }
}

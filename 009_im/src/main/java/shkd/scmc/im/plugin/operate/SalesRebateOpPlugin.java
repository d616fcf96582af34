/*
 * Operation-service plugin that adds shkd_type to the fields loaded for the operation and
 * registers a SalesRebateValidator for every run.
 */
package shkd.scmc.im.plugin.operate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sdk.plugin.Plugin;

public class SalesRebateOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields not listed here are not loaded into the operation's data entities.
        e.getFieldKeys().add("shkd_type");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SalesRebateValidator());
    }
}

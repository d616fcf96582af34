/*
 * Blocks the "openinvoice" toolbar action on this bill when the current record's invoiced checkbox
 * is already set, cancelling the click and showing a tip.
 */
package shkd.imc.sim.plugin.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.sdk.plugin.Plugin;

/**
 *
 *原始单据界面插件
 */
public class OriginalBillPlugin extends AbstractBillPlugIn implements Plugin {

    /**
     * Runs before a toolbar item's click is handled, and any item key other than "openinvoice"
     * passes through unchanged.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("openinvoice".equals(itemKey)){
            DynamicObject dataEntity = this.getModel().getDataEntity();
            boolean hasOpen = dataEntity.getBoolean("shkd_checkboxfield_ykp");  // 读取是否已开票状态
            if (hasOpen){
                //提示不允许开票
                evt.setCancel(true);
                this.getView().showTipNotification("初始化已开票，无法进行一键开票"); 
            }

        }
    }    

}

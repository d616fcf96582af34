/*
 * Toolbar guard for an account list view. registerListener subscribes this plugin to toolbar
 * toolbarap. Before item baritemap runs, the plugin loads the selected accountbank's
 * am_accountbank record and cancels the click when its shkd_collected flag is true.
 */
package shkd.tmc.bei.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class OnlineQueryPlugin extends AbstractListPlugin implements Plugin {

    private static final Log logger = LogFactory.getLog(OnlineQueryPlugin.class);

    /**
     * 工具栏按钮点击前：账户银行已勾选 shkd_collected 时取消操作
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        logger.info("点击事件{}", itemKey);
        if ("baritemap".equals(itemKey)) {
            // When no account bank is selected the click proceeds unchanged.
            Object value = getModel().getValue("accountbank");
            if (value != null) {
                DynamicObject accountBank = (DynamicObject)value;
                // The record is reloaded by id so shkd_collected is read from stored data, not
                // from the form's reference object.
                DynamicObject bank = BusinessDataServiceHelper.loadSingle(accountBank.getLong("id"), "am_accountbank");
                boolean shkdCollected = bank.getBoolean("shkd_collected");
                evt.setCancel(shkdCollected);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        logger.info("注册事件");
        // Without this registration beforeItemClick would not fire for this toolbar's items.
        Toolbar toolbar = getView().getControl("toolbarap");
        toolbar.addItemClickListener(this);
    }



}

/*
 * Bill-conversion plugin that narrows which source sales-out rows can be picked. Once the pick
 * filter is built, it allows only entry rows whose warehouse organization equals the target bill's
 * organization. If the target has no organization, the filter is left as it was.
 */
package shkd.scmc.im.plugin.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

public class SaloutbillToRebatePlugin extends AbstractConvertPlugIn implements Plugin {

    /**
     * 选单过滤条件构建后，按目标单组织限制源单仓库组织
     * @param e 选单过滤条件事件参数
     */
    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
        // 销售出库单，源单
        QFilter plugFilter = e.getPlugFilter();
        // 返利单，目标单
        DynamicObject org = e.getTargetDataEntity().getDynamicObject("org");

        if(org != null){
            if(plugFilter != null){
                // The organization is matched on its first property value, read by index 0 rather
                // than by name.
                plugFilter.and(new QFilter("billentry.warehouse.org","=",org.getLong(0)));
            }else{
                // With no existing filter, a new one is created and must be set back on the event
                // to take effect.
                plugFilter = new QFilter("billentry.warehouse.org","=",org.getLong(0));
                e.setPlugFilter(plugFilter);
            }
        }
        super.afterBuildDrawFilter(e);

    }
}

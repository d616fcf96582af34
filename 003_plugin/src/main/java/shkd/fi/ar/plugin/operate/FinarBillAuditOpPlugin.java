/*
 * After bills pass the audit operation, marks the delivery notices they came from as pushed. It
 * gathers each audited bill's shkd_sourcenum, loads the sm_delivernotice records whose billno
 * matches one of those numbers, sets their shkd_ispush to 1 and saves them.
 */
package shkd.fi.ar.plugin.operate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FinarBillAuditOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Without this, shkd_sourcenum is not loaded onto the operation's entities, so the
        // getString call below would not see its value.
        fieldKeys.add("shkd_sourcenum");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<String> delivernoticeNums=new HashSet<>();
        for (DynamicObject dyn:dataEntities){
            // The set drops duplicates, so several bills from one notice add one billno to the
            // filter.
            delivernoticeNums.add(dyn.getString("shkd_sourcenum"));
        }
        // Only id, billno and shkd_ispush are loaded, which covers matching and updating the flag.
        DynamicObject[] delivernotices = BusinessDataServiceHelper.load("sm_delivernotice", "id,billno,shkd_ispush", new QFilter[]{new QFilter("billno", QCP.in,delivernoticeNums)});
        for (DynamicObject dyn:delivernotices){
            dyn.set("shkd_ispush",1);
        }
        SaveServiceHelper.save(delivernotices);
    }
}

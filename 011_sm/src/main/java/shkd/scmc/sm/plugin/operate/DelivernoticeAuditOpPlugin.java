/*
 * After the operation's transaction ends, links each processed delivery notice that has no
 * shkd_exportinvoice to an export invoice record. The record is the existing one whose number
 * equals the notice's bill number, or else a new one built from the notice's org, bill number and
 * auditor. All collected invoices go through the "save" operation together. The notices are then
 * reloaded by bill number, given their invoice and saved. onPreparePropertys must request the
 * fields that this later step reads.
 */
package shkd.scmc.sm.plugin.operate;

import com.alibaba.nacos.common.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DelivernoticeAuditOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Each of these four fields is read from the data entities in
        // afterExecuteOperationTransaction, so each is requested here to be loaded.
        e.getFieldKeys().add("shkd_exportinvoice");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("auditor");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        //获取最新值
        DynamicObject[] dataEntities = e.getDataEntities();
        // Collects every processed bill number, linked or not, for the reload filter further down.
        List<String> numbers = new ArrayList<>();
        // Maps bill number to invoice; if two processed notices share a number, the later one's
        // invoice replaces the earlier entry.
        Map<String,DynamicObject> numberMap = new HashMap<>();
        List<DynamicObject> list = new ArrayList<>();
        for(DynamicObject dynamicObject:dataEntities){
            numbers.add(dynamicObject.getString("billno"));
            // Only notices without a linked invoice get one; notices already linked are not
            // touched here.
            if (dynamicObject.getDynamicObject("shkd_exportinvoice") == null) {
                 // Reusing an invoice whose number already equals the bill number keeps a repeated
                 // run from building a second record for the same notice.
                 DynamicObject exportinvoice = BusinessDataServiceHelper.loadSingle("shkd_exportinvoice",new QFilter[]{
                     new QFilter("number","=",dynamicObject.getString("billno"))
                });
                if(exportinvoice == null ) {
                     exportinvoice = BusinessDataServiceHelper.newDynamicObject("shkd_exportinvoice");
                    exportinvoice.set("createorg",dynamicObject.getDynamicObject("org"));
                    exportinvoice.set("number",dynamicObject.getString("billno"));
                                         exportinvoice.set("name",dynamicObject.getString("billno"));
                    exportinvoice.set("creator",dynamicObject.getDynamicObject("auditor"));
                    exportinvoice.set("ctrlstrategy","7");
                    exportinvoice.set("status","C");
                    exportinvoice.set("enable","1");
                }
                // Invoices that already existed are added as well, so they pass through the save
                // operation again along with new ones.
                list.add(exportinvoice);
                numberMap.put(dynamicObject.getString("billno"),exportinvoice);
            }
        }
        if(CollectionUtils.isNotEmpty(list)){
            // A failed save throws, so no notice is updated with an unsaved invoice.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "shkd_exportinvoice", list.toArray(new DynamicObject[0]), OperateOption.create());
            if(!operationResult.isSuccess()){
                throw new RuntimeException(operationResult.getMessage());
            }
            // Loads only the fields needed; any notice whose billno is in the list matches,
            // including ones that were already linked.
            DynamicObject[] delivernotices = BusinessDataServiceHelper.load("sm_delivernotice", "id,billno,shkd_exportinvoice", new QFilter[]{
                new QFilter("billno", "in", numbers)
            });
            for(DynamicObject dynamicObject:delivernotices){
                String billno = dynamicObject.getString("billno");
                // Only bill numbers that got an invoice above are changed; the other reloaded
                // notices are saved with their values unchanged.
                if(numberMap.containsKey(billno)){
                    dynamicObject.set("shkd_exportinvoice", numberMap.get(billno));
                }
            }

            SaveServiceHelper.save(delivernotices);
        }

    }
}

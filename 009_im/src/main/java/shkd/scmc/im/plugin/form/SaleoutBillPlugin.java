package shkd.scmc.im.plugin.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class SaleoutBillPlugin extends AbstractBillPlugIn implements Plugin {

    public void propertyChanged(PropertyChangedArgs e){
        String name = e.getProperty().getName();

        if("material".equals(name)){
            // Only the first change is read, so a batch change of several rows fills just one row.
            Object newValue = e.getChangeSet()[0].getNewValue();

            if(newValue != null){

                // 只用第一个就可以了

                DynamicObject load = BusinessDataServiceHelper.loadSingle("bd_materialcalinfo", new QFilter[]{new QFilter("masterid", "=", ((DynamicObject) newValue).getPkValue())});
                getModel().setValue("shkd_basedatafield_hs",load,e.getChangeSet()[0].getRowIndex());
            }else{
                // 更新界面，清除关联
                getModel().setValue("shkd_basedatafield_hs",null,e.getChangeSet()[0].getRowIndex());
            }
            // Refreshes the entry grid so the new or cleared value shows at once.
            getView().updateView("billentry");
        }
    }
}

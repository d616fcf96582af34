/*
 * Form plugin for a bill with a "billentry" grid that keeps a per-row material calculation record
 * in step with the row's material. When a material is chosen, it loads the bd_materialcalinfo
 * record whose masterid is that material's key and stores it in the row's shkd_basedatafield_hs
 * field. When the material is cleared, that field is cleared. The grid is then redrawn.
 */
package shkd.scmc.im.plugin.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class SaleoutBillPlugin extends AbstractBillPlugIn implements Plugin {

    public void propertyChanged(PropertyChangedArgs e){
        String name = e.getProperty().getName();

        if("material".equals(name)){
            // A batch change of several rows comes as one change set; each changed row is filled.
            for (ChangeData changeData : e.getChangeSet()) {
                Object newValue = changeData.getNewValue();

                if(newValue != null){

                    // 只用第一个就可以了

                    DynamicObject materialCalInfo = BusinessDataServiceHelper.loadSingle("bd_materialcalinfo", new QFilter[]{new QFilter("masterid", "=", ((DynamicObject) newValue).getPkValue())});
                    // Passing the row index keeps each value on the row that changed, not on the
                    // focused row.
                    getModel().setValue("shkd_basedatafield_hs",materialCalInfo,changeData.getRowIndex());
                }else{
                    // 更新界面，清除关联
                    getModel().setValue("shkd_basedatafield_hs",null,changeData.getRowIndex());
                }
            }
            // Runs once after every row in the change set is written, not once per row.
            getView().updateView("billentry");
        }
    }
}

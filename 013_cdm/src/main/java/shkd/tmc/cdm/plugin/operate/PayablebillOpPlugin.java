/*
 * Adds a validator to the operation that checks each bill in the batch. A bill fails when its
 * surety entry collection is empty and its pay bill type contains "guarantee". Each failing bill
 * gets its own error message, and the loop goes on to the rest. Bills with a null type, or with at
 * least one surety row, pass.
 */
package shkd.tmc.cdm.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.sdk.plugin.Plugin;

/**
 * 应付单操作插件
 * 应付单校验：担保方式为保证金时，保证金分录不能为空
 */
public class PayablebillOpPlugin extends AbstractOperationServicePlugIn implements Plugin{
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity data : dataEntities) {
                    DynamicObject dataEntity = data.getDataEntity();
                    String paybilltype = dataEntity.getString("paybilltype");
                    DynamicObjectCollection suretyEntries = dataEntity.getDynamicObjectCollection("entry_surety");
                    // The null check runs before contains, so a bill with no type never reaches
                    // the substring test.
                    if (suretyEntries.size() == 0 && paybilltype != null) {
                        // This is a substring match, so a type such as "guarantee_deposit" fails
                        // too.
                        if(paybilltype.contains("guarantee")){
                            this.addErrorMessage(data, "担保方式为保证金时,保证金分录不能为空");
                        }
                    }
                }
            }
        });
    }
}

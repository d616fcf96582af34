/*
 * Rejects each sales rebate bill in the batch whose shkd_type is null or only whitespace. An error
 * is added to that bill alone, so the other bills pass.
 */
package shkd.scmc.im.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 销售返利单校验：返利类型（shkd_type）不能为空
 */
public class SalesRebateValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.getDataEntities()) {
            DynamicObject dataEntity = data.getDataEntity();
            Object type = dataEntity.get("shkd_type");
            // trim makes a blank string count as missing, so " " fails as null does.
            if (type == null || "".equals(type.toString().trim())) {
                this.addErrorMessage(data, "返利类型不能为空");
            }
        }
    }
}

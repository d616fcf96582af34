/*
 * Adds a validator to an operation on bills of organisations numbered 030 or 029. It sums each
 * bill's entry amounts per project. Each sum is compared with the project's shkd_saleamount minus
 * the amounts on sm_salorder entries for that project in status B or C. A shortfall produces a
 * warning naming the project and its remaining balance. Bills are checked one by one, and each
 * project costs one record load and one query.
 */
package shkd.scmc.sm.plugin.operate;

import com.alibaba.nacos.common.utils.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class SaleBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin
                                                                                 {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator reads project from each bill entry, so the field is requested here.
        e.getFieldKeys().add("project");
    }

    /**
     * Adds a validator that warns, but does not block, when a project's remaining sale amount is
     * smaller than a bill's line amounts for that project.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity e : dataEntities) {
                    // Each bill is checked on its own entry amounts.
                    Map<Long, BigDecimal> projectAmount = new HashMap<>();
                    DynamicObject dataEntity = e.getDataEntity();
                    //组织
                    DynamicObject org = dataEntity.getDynamicObject("org");
                    // Bills with no org, an empty org number or any other number skip the check
                    // entirely.
                    if((org!=null && !StringUtils.isEmpty(org.getString("number")))
                            && ("030".equals(org.getString("number")) || "029".equals(org.getString("number")))){
                        DynamicObjectCollection billEntries = dataEntity.getDynamicObjectCollection("billentry");
                        for (DynamicObject d : billEntries) {
                            DynamicObject project = d.getDynamicObject("project");
                            if(project!=null){
                                // The first row for a project seeds its sum and later rows add to
                                // it; for example, rows of 100 and 50 on one project give 150.
                                if (!projectAmount.containsKey(project.getLong("id"))) {
                                    projectAmount.put(project.getLong("id"), d.getBigDecimal("amount"));
                                } else {
                                    BigDecimal projectTotal = projectAmount.get(project.getLong("id"));
                                    projectTotal=projectTotal.add(d.getBigDecimal("amount"));
                                    projectAmount.put(project.getLong("id"), projectTotal);
                                }
                            }
                        }
                        // Projects are checked separately, so one bill can raise several warnings.
                        for (Long id : projectAmount.keySet()) {
                               costAmount(id,projectAmount.get(id),e);
                        }
                    }
                }
            }
            // Computes the remaining amount and warns if it is below now. For example, a sale
            // amount of 1000 with order lines of 300 and 500 leaves 200, and a bill total of 250
            // warns with 200.00.
            private void costAmount(Long id,BigDecimal now,ExtendedDataEntity e){
                QFilter[] qFilters=new QFilter[2];
                // Only order lines whose bill status is B or C are subtracted from the project's
                // amount.
                qFilters[0]=new QFilter("billstatus", QCP.in,new String[]{"B","C"});
                qFilters[1]=new QFilter("billentry.project", QCP.equals,id);
                DynamicObject project = BusinessDataServiceHelper.loadSingle(id, "bd_project");
                BigDecimal cost=project.getBigDecimal("shkd_saleamount");
                DynamicObjectCollection orderEntries = QueryServiceHelper.query("sm_salorder", "billentry.amount", qFilters);
                for (DynamicObject d : orderEntries) {
                        cost=cost.subtract(d.getBigDecimal("billentry.amount"));
                }
                // The comparison is strict, so a bill total equal to the remaining amount passes.
                // The balance is shown rounded half-up to two decimals.
                if(cost.compareTo(now)<0){
                    addWarningMessage(e,project.getString("name")+"可用费用金额不足,项目可用余额为"+cost.setScale(2, BigDecimal.ROUND_HALF_UP));
                }
            }
        });
    }
}

/*
 * Adds a validator to a purchase order operation that warns when a bill's entry amounts for a
 * project exceed what remains of that project's procurement amount. onPreparePropertys asks for
 * the project field to be loaded. The validator then sums entry amounts by project id, for bills
 * of two organizations only. For each such project, costAmount loads the project's limit,
 * subtracts the entry amounts of existing orders in status B or C, and compares the remainder with
 * the bill's total.
 */
package shkd.scmc.pm.plugin.operate;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @Description 采购订单操作校验：项目可用采购金额
 */
public class PurorderBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests the project field in the data loaded for the operation, so validation can read
        // it without another load.
        e.getFieldKeys().add("project");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous validator runs over every bill in the operation and reports only through
        // warnings that name the project and its remaining balance.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity e: dataEntities){
                    // Each bill is checked on its own entry amounts.
                    Map<Long,BigDecimal> projectAmount = new HashMap<>();
                    DynamicObject dataEntity = e.getDataEntity();
                    DynamicObject org = dataEntity.getDynamicObject("org");
                    // Only bills whose organization number is exactly 030 or 029 are checked; a
                    // bill with no org or a blank number is skipped.
                    if(org !=null && !StringUtils.isEmpty(org.getString("number")) && ("030".equals(org.getString("number")) || "029".equals(org.getString("number")))){
                        DynamicObjectCollection billEntries = dataEntity.getDynamicObjectCollection("billentry");
                        for (DynamicObject d: billEntries){
                            DynamicObject project = d.getDynamicObject("project");
                            if(project !=null){
                                // Sums entry amounts by project id, so two entries of 100 and 50
                                // for the same project give 150; entries without a project are
                                // ignored.
                                if(!projectAmount.containsKey(project.getLong("id"))){
                                    projectAmount.put(project.getLong("id"), d.getBigDecimal("amount"));
                                }else {
                                    BigDecimal projectTotal = projectAmount.get(project.getLong("id"));
                                    projectTotal = projectTotal.add(d.getBigDecimal("amount"));
                                    projectAmount.put(project.getLong("id"), projectTotal);
                                }
                            }
                        }
                        // Each project on this bill is checked once, against its summed total.
                        for (Long id: projectAmount.keySet()){
                            costAmount(id, projectAmount.get(id),e);
                        }
                    }
                }
            }


            // The remaining balance is the project's shkd_procureamount minus each entry amount on
            // pm_purorderbill bills in status B or C that reference this project; a warning is
            // added when that balance is below now.
            private void costAmount(Long id, BigDecimal now,ExtendedDataEntity e) {
                // Status B and C are the submitted and audited orders named in the comment below.
                QFilter[] qFilters=new QFilter[]{
                        new QFilter("billstatus","in",new String[]{"B","C"}),
                        new QFilter("billentry.project","=",id),
                };
                DynamicObject project = BusinessDataServiceHelper.loadSingle(id, "bd_project");
                // Throws if the project record cannot be loaded, since the code does not check for
                // null; an empty amount reads as 0.
                BigDecimal cost = project.getBigDecimal("shkd_procureamount");
                // 扣减该项目下已提交、已审核采购订单的金额
                DynamicObjectCollection orderEntries = QueryServiceHelper.query("pm_purorderbill", "billentry.amount", qFilters);
                // Example: a limit of 1000 with existing entries of 300 and 200 leaves 500. A bill
                // totaling 550 for this project gets a warning showing 500.00, while a total of
                // 500 passes, because only a strictly smaller balance warns.
                for (DynamicObject d: orderEntries){
                    cost = cost.subtract(d.getBigDecimal("billentry.amount"));
                }
                //判断可用余额是否足够
                if(cost.compareTo(now) < 0){
                    //余额不足时提示
                    addWarningMessage(e,project.getString("name") + "可用费用金额不足,项目可用余额为"+cost.setScale(2, BigDecimal.ROUND_HALF_UP));
                }
            }
        });

    }
}

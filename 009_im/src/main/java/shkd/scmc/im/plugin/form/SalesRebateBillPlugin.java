/*
 * Form plugin that recalculates a rebate whenever the rebate date or the customer changes. It
 * totals settled amounts from bills of the same organization and counterparty dated within the
 * year up to the rebate date. Receivable bills are used for customers and payable bills for
 * suppliers. The total is multiplied by a rebate ratio that is currently valid, and the total,
 * ratio and resulting amounts are written back to the form.
 */
package shkd.scmc.im.plugin.form;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class SalesRebateBillPlugin extends AbstractBillPlugIn implements Plugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();

        // Only these two fields trigger a recalculation; changing the type or the organization
        // does not.
        switch (property) {
            case "shkd_rebate_date":
            case "shkd_cus":
                calculateRebate();
                break;
            default:
                break;
        }
    }

    public void calculateRebate() {
        DynamicObject shkd_cus = this.getModel().getDataEntity().getDynamicObject("shkd_cus");
        Date rebateDate = getModel().getDataEntity().getDate("shkd_rebate_date");
        String cusType = getModel().getDataEntity().getString("shkd_cus_type");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // If any of these is missing, the method returns without writing, so amounts from an
        // earlier calculation stay on the form.
        if (rebateDate == null || cusType == null || shkd_cus == null) {
            return;
        }
        BigDecimal res = BigDecimal.ZERO;
        DynamicObject[] bill;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(rebateDate);
        // The window is both-ends inclusive and runs from the same month and day one year earlier
        // up to the rebate date.
        calendar.add(Calendar.YEAR, -1);
        Date beginTime = calendar.getTime();

        QFilter[] arQFilters = new QFilter[]{
            new QFilter("bizdate", "<=", rebateDate),
            new QFilter("bizdate", ">=", beginTime),
            new QFilter("asstact.id", "=", shkd_cus.getLong("id")),
            new QFilter("org.id", "=", org.getLong("id"))
        };
        // A type other than customer or supplier leaves the total at zero, yet the ratio lookup
        // below still runs and writes zero amounts.
        if ("bd_customer".equals(cusType)) {
            // 应收账款
             bill = BusinessDataServiceHelper.load("ar_finarbill",
                    "settlelocalamt",
                    arQFilters
            );
            for (DynamicObject d:
                    bill) {
                // Example: two bills of 100 and 250 give a total of 350.
                res = res.add(d.getBigDecimal("settlelocalamt"));
            }
        } else if ("bd_supplier".equals(cusType)) {
            // 应付账款
             bill = BusinessDataServiceHelper.load("ap_finapbill",
                    "settleamountbase",
                    arQFilters
            );
            for (DynamicObject d:
                    bill) {
                res = res.add(d.getBigDecimal("settleamountbase"));
            }

        }
        // 根据客户寻找计提比例
        QFilter[] qFilters = new QFilter[]{
            new QFilter("shkd_cus.id", "=", shkd_cus.getLong(0)),
            new QFilter("shkd_expire_time", ">=", new Date()),
            new QFilter("shkd_enable_time", "<=", new Date()),
            new QFilter("status", "=", "C").and("enable", "=", "1"),
            new QFilter("org.id","=",org.getLong("id"))
        };
        DynamicObject proportion = BusinessDataServiceHelper.loadSingle("shkd_cus_proportion", qFilters);
        // With no ratio, none of the amount fields are written, not even the payment total
        // computed above.
        if (proportion == null) {
            this.getView().showTipNotification(shkd_cus.getString("name")+"无可用计提比例");
            return;
        }
        // 公式 应收账款 * 计提比例
        BigDecimal rebate = proportion.getBigDecimal("shkd_rebate");
        this.getModel().setValue("shkd_payment_amount", res);
        // Example: a total of 350 times a ratio of 0.05 gives 17.50.
        BigDecimal receivable = res.multiply(rebate);
        this.getModel().setValue("shkd_rebate", rebate );
        this.getModel().setValue("shkd_receivable_amount", receivable);
        // The actual amount starts equal to the receivable amount and the difference starts at
        // zero.
        this.getModel().setValue("shkd_actually_amount",receivable);
        this.getModel().setValue("shkd_difference_amount", BigDecimal.ZERO);

    }
}

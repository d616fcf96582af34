/*
 * Validates and completes the rows of an imported batch of bank-account balances. For each row,
 * beforeImportOp calls checkAccountBank and then checks the date and the balances, reporting
 * problems through addErrMessage. checkAccountBank also writes the account's company into the row
 * as JSON. After the import, afterImportOp reloads from bei_bankbalance only the bills whose rows
 * succeeded. It fills in billno, data source, any missing balance, the frozen balance and the
 * audit fields, then saves all of them in one call.
 */
package shkd.tmc.bei.plugin.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.opplugin.sysimport.AbstractTmcBatchImportPlugin;

public class AcctBalanceBatchImportOpPlugin extends AbstractTmcBatchImportPlugin {

    private static final String ID = "id";
    private static final String SYSTEM_TYPE = "shkd-tmc-bei-opplugin";

    @Override
    public String getDefaultImportType() {
        // Default import mode for this plugin when the caller does not choose one.
        return "overridenew";
    }

    @Override
    protected void beforeImportOp(Map<String, Object> rowData, Map<String, Object> option) {
        // 校验银行账户
        checkAccountBank(rowData);
        // 校验日期
        Date bizDate = DateUtils.stringToDate((String) rowData.get("bizdate"), "yyyy-MM-dd");
        // The checks form an else-if chain, so only the first failure is reported. The future-date
        // test runs only when a date exists and at least one balance is filled. For example,
        // bizdate set to tomorrow, amount blank and valibalance 100 gives the end-date error.
        if (EmptyUtil.isEmpty(bizDate)) {
            addErrMessage(ResManager.loadKDString("日期不能为空。", "AcctBalanceBatchImportOp_7", SYSTEM_TYPE));
        } else if (EmptyUtil.isEmpty(rowData.get("amount")) && EmptyUtil.isEmpty(rowData.get("valibalance"))) {
            addErrMessage(ResManager.loadKDString("当前余额和可用余额必须填写其一。", "AcctBalanceBatchImportOp_8", SYSTEM_TYPE));
        } else if (bizDate.after(new Date())) {
            addErrMessage(ResManager.loadKDString("结束日期不能大于系统当前日期。", "AcctBalanceBatchImportOp_2", SYSTEM_TYPE));
        }
    }

    @Override
    protected void afterImportOp(List<Map<String, Object>> data) {
        if (!EmptyUtil.isEmpty(data)) {
            // Keeps only the result rows whose success flag is true and takes their id, so rows
            // rejected in beforeImportOp are not touched here.
            List<Object> pkIds = data.stream().filter(elem -> (Boolean) elem.get("success")).map(elem -> elem.get(ID)).collect(Collectors.toList());
            DynamicObject[] bills = BusinessDataServiceHelper.load("bei_bankbalance", "id, billno, creator, accountbank, amount, datasource, valibalance, freezebalance, modifier, createtime, modifytime", new QFilter[]{new QFilter("id", "in", pkIds)});
            for (DynamicObject bill : bills) {
                // A millisecond timestamp and the bill's id, so bills handled within the same
                // millisecond still get their own billno.
                bill.set("billno", "IMPORT-".concat(String.valueOf(System.currentTimeMillis())).concat("-").concat(String.valueOf(bill.getPkValue())));
                bill.set("datasource", "import");
                // Mirrors the balances so both are filled. If amount is empty and valibalance is
                // 500, amount becomes 500; if valibalance is empty, it takes amount.
                // beforeImportOp reports rows that have neither.
                if (EmptyUtil.isEmpty(bill.getBigDecimal("amount"))) {
                    bill.set("amount", bill.getBigDecimal("valibalance"));
                } else if (EmptyUtil.isEmpty(bill.getBigDecimal("valibalance"))) {
                    bill.set("valibalance", bill.getBigDecimal("amount"));
                }
                // A null frozen balance is stored as 0.
                if (bill.getBigDecimal("freezebalance") == null) {
                    bill.set("freezebalance", 0);
                }
                // Creator, modifier and both timestamps are overwritten with the current user and
                // time, whatever the imported row held.
                bill.set("creator", RequestContext.get().getCurrUserId());
                bill.set("modifier", RequestContext.get().getCurrUserId());
                bill.set("createtime", DateUtils.getCurrentTime());
                bill.set("modifytime", DateUtils.getCurrentTime());
            }
            // One save call persists every reloaded bill together.
            SaveServiceHelper.save(bills);
        }
    }

    /**
     * 校验账户银行
     * @param rowData
     */
    private void checkAccountBank(Map<String, Object> rowData) {
        // The row's accountbank value is read as a JSON object, and its bankaccountnumber is
        // matched against the number field of bd_accountbanks.
        JSONObject account = (JSONObject) rowData.get("accountbank");
        if (EmptyUtil.isEmpty(account)) {
            addErrMessage(ResManager.loadKDString("银行账户不能为空。", "AcctBalanceBatchImportOp_3", SYSTEM_TYPE));
        } else {
            String accountNum = account.getString("bankaccountnumber");
            DynamicObject accountDO = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id, company, currency, issetbankinterface, finorgtype,shkd_collected", new QFilter[]{new QFilter("number", "=", accountNum)});
            if (EmptyUtil.isEmpty(accountDO)) {
                addErrMessage(ResManager.loadKDString("银行账号：%s不存在。", "AcctBalanceBatchImportOp_4", SYSTEM_TYPE, accountNum));
            } else {
                // Organisation ids the current user may use for bank data in the bei app and the
                // bei_bankbalance entity; the account's company must be among them.
                List<Long> permOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "bei", "bei_bankbalance", "4730fc9f000003ae");
                // The account's company is also written back into rowData as JSON at the end, so
                // the imported record takes the account's company.
                DynamicObject company = accountDO.getDynamicObject("company");
                Long orgId = company.getLong("id");
                // Permission, bank-interface flag, clearinghouse organisation type and the
                // shkd_collected flag are checked in this order, and only the first failure is
                // reported.
                if (!permOrgList.contains(orgId)) {
                    addErrMessage(ResManager.loadKDString("无银行账户：%s使用权限，不允许手工导入余额。", "AcctBalanceBatchImportOp_5", SYSTEM_TYPE, accountNum));
                } else if (!accountDO.getBoolean("issetbankinterface")) {
                    addErrMessage(ResManager.loadKDString("银行账号：%s不为银企接口，请使用普通账户余额导入功能。", "AcctBalanceBatchImportOp_9", SYSTEM_TYPE, accountNum));
                } else if (FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(accountDO.getString("finorgtype"))) {
                    addErrMessage(ResManager.loadKDString("银行账户：%s是内部账户，不允许手工导入余额。", "AcctBalanceBatchImportOp_10", SYSTEM_TYPE, accountNum));
                } else if(!accountDO.getBoolean("shkd_collected")){
                    addErrMessage(ResManager.loadKDString("银行账户：%s不为被归集银企账户，不允许手工导入余额。", "AcctBalanceBatchImportOp_13", SYSTEM_TYPE, accountNum));
                }
                // The currency checks run once the account exists, whatever the result of the
                // chain above.
                JSONObject currency = (JSONObject) rowData.get("currency");
                // Stays the empty string when the row has no currency, and the containment check
                // below still runs.
                String currencyNum = "";
                if (EmptyUtil.isEmpty(currency)) {
                    addErrMessage(ResManager.loadKDString("币别不能为空。", "AcctBalanceBatchImportOp_6", SYSTEM_TYPE));
                } else {
                    currencyNum = currency.getString("number");
                }



                // Collects the numbers of every currency in the account's multi-select currency
                // collection through each entry's fbasedataid; the row's currency number must be
                // one of them.
                Set<String> currencyList = accountDO.getDynamicObjectCollection("currency").stream().map(cur -> cur.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
                if (!currencyList.contains(currencyNum)) {
                    addErrMessage(ResManager.loadKDString("当前银行账户【%s】不包含该币别。", "AcctBalanceBatchImportOp_12", SYSTEM_TYPE, accountNum));
                }
                // 将公司转为jsonObject格式
                rowData.put("company", JSON.parseObject(SerializationUtils.toJsonString(company)));
            }
        }
    }

}

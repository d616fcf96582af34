/*
 * Edit-form plugin for entering a bank account balance by hand. It stores the balance as a
 * bei_bankbalance record, either new or written over an existing one with the same account number,
 * company, currency and business date. Listeners added at registration limit the account picker to
 * permitted accounts and the currency picker to the chosen account's currencies. Editing the
 * account, currency or date calls checkOverride, which prefills the amounts from any matching
 * record. After a successful save, an existing match triggers a confirmation whose Yes answer
 * overwrites the record; otherwise a new record is written. Both paths return an isSuccess map to
 * the parent and close the view.
 */
package shkd.tmc.bei.plugin.form;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 手工新增账户余额编辑页面
 */
public class AcctBlanceAddFormPlugin extends AbstractTmcBillEdit {

    private static final Log logger = LogFactory.getLog(AcctBlanceAddFormPlugin.class);

    /**
     * Callback id that links the overwrite confirmation raised in afterDoOperation to the branch
     * in confirmCallBack, so both must use this same constant.
     */
    private static final String KEY_OVERRIDE = "isOverride";
    /**
     * Resource project passed to ResManager.loadKDString for every localized message in this
     * plugin.
     */
    private static final String SYSTEM_TYPE = "shkd-tmc-bei-formplugin";
    /**
     * Entity of the balance records that are read and written, and the entity key passed when
     * fetching the authorized organizations.
     */
    private static final String ENTRY_BEI_BANKBALANCE = "bei_bankbalance";

    @Override
    public void registerListener(EventObject e) {
        // Both pickers set their filters inside before-F7 listeners, so each filter is built when
        // the list opens, from the field values at that moment.
        super.registerListener(e);
        bankAcctF7Init();
        currencyF7Init();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 清空当前余额、有效余额、日末余额
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "amount", null);
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "valibalance", null);
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "lstbalance", null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            case "accountbank": // 带出的币别默认为锁定，如果带出的银行账户有多个币别，可选择其他币别
                // Clearing the account also clears the currency. The break then skips the currency
                // lookup and the override check, which both need an account.
                if (EmptyUtil.isEmpty(this.getModel().getValue("accountbank"))) {
                    // 清空币别
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "currency", null);
                    break;
                }
                // 银行账户
                DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
                // 带出银行账户默认币别
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "currency", accountBank.getDynamicObject(
                        "defaultcurrency"));
                // 银行账户币别
                Set<Long> currencyIds = accountBank.getDynamicObjectCollection("currency") .stream()
                        .map(obj -> obj.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet());
                // The currency field stays editable only when the account has zero currencies or
                // several. For an account whose only currency id is 7, the set size is 1, so the
                // field is locked.
                getView().setEnable(currencyIds.size() != 1, "currency");
                // 判断是否覆盖更新（账户没有默认币别时，待选择币别后再判断）
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("currency"))) {
                    // An account without a default currency leaves currency empty. The check then
                    // runs later, from the currency case, once the user picks one.
                    checkOverride();
                }
                break;
            case "amount": // 根据当前余额自动填入有效余额
                // Each edit of the current balance copies it into valibalance. A cleared amount
                // leaves valibalance unchanged.
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
                if (EmptyUtil.isNoEmpty(amount)) {
                    TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "valibalance", amount);
                }
                break;
            case "bizdate":
            case "currency":
                // checkIfExist reads fields of both account and currency without null checks, so
                // both must be set before the check runs.
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("accountbank")) &&
                        EmptyUtil.isNoEmpty(this.getModel().getValue("currency"))) {
                    // 判断是否覆盖更新
                    checkOverride();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Cancelling here stops the save when the account or the current balance is missing.
        if ("save".equals(operateKey)) {
            if (this.getModel().getValue("accountbank") == null) {
                getView().showTipNotification(ResManager.loadKDString("银行账户为空，请选择银行账户。", "AcctBlanceAddFormPlugin_0", SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
                // return stops after the first missing field, so the user sees only one tip at a
                // time.
                return;
            }
            if (this.getModel().getValue("amount") == null) {
                getView().showTipNotification(ResManager.loadKDString("当前余额为空，请填写当前余额。", "AcctBlanceAddFormPlugin_1", SYSTEM_TYPE, new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The balance record is written here only after the form's save operation reports success.
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // The lookup is repeated at save time, so it reflects the account, currency and date
            // as they stand now rather than at the last checkOverride.
            DynamicObject balance = checkIfExist();
            if (!EmptyUtil.isEmpty(balance)) {
                // currency is non-null here, because checkIfExist has just read its number.
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                // 覆盖更新提示
                getView().showConfirm(
                        String.format(
                                ResManager.loadKDString("当前账户已存在%1$s的%2$s余额，请确认是否覆盖更新？",
                                        "AcctBlanceAddFormPlugin_4", SYSTEM_TYPE, new Object[0]),
                                DateUtils.formatString((Date) this.getModel().getValue("bizdate"), "yyyy-MM-dd"),
                                currency.getString("name")),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(KEY_OVERRIDE, this));
            } else {
                // Only a KDBizException is caught, so the parent receives isSuccess false instead
                // of an error. Other exceptions propagate and skip the return and close below.
                Map<String, Boolean> map = new HashMap<>(2);
                try {
                    doSaveOperation(false);
                    map.put("isSuccess", true);
                } catch (KDBizException ex) {
                    logger.error("手工新增余额保存失败 {}", ex.getMessage());
                    map.put("isSuccess", false);
                }
                // The map goes back to the parent view, then this form closes whether the write
                // succeeded or not.
                getView().returnDataToParent(map);
                getView().close();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 遮罩提示框
        if (KEY_OVERRIDE.equals(messageBoxClosedEvent.getCallBackId())) {
            // 是否覆盖更新确认回调
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Only a Yes answer writes. A No answer leaves the form open with nothing stored.
                Map<String, Boolean> map = new HashMap<>(2);
                try {
                    // true makes doSaveOperation reload the stored record and update it in place.
                    doSaveOperation(true);
                    map.put("isSuccess", true);
                } catch (KDBizException ex) {
                    logger.error("余额覆盖保存失败 {}", ex.getMessage());
                    map.put("isSuccess", false);
                }
                getView().returnDataToParent(map);
                getView().close();
            }
        }
    }

    /**
     * 银行账户F7初始化
     * 1.只显示已设置银企接口、有权限公司下状态正常的银行账户
     */
    private void bankAcctF7Init() {
        BasedataEdit bankAcctF7 = this.getControl("accountbank");
        bankAcctF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 设置 filter
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Offered accounts must have a bank interface set and shkd_collected equal to 1.
            QFilter qFilter = new QFilter("issetbankinterface", QCP.equals, "1");
            qFilter.and(new QFilter("shkd_collected", QCP.equals, "1"));
            // 获取权限
            String appId = this.getView().getFormShowParameter().getAppId();
            // Organization ids the current user may access for this app and the balance entity.
            // The company filter below uses in on this list.
            List<Long> authorizedOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                    appId, ENTRY_BEI_BANKBALANCE, "47150e89000000ac");
            // 控制有权限的公司
            qFilter.and(new QFilter( "company", "in", authorizedOrgList));
            // 排除 CLEARINGHOUSE 类型的金融组织
            qFilter.and("finorgtype", "!=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
            // 银行账号状态是正常
            qFilter.and("acctstatus", QCP.equals, BankAcctStatusEnum.NORMAL.getValue());
            // The combined filter applies to this opening of the account list.
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 币别F7初始化
     * 1.只能选择当前银行账户的币别
     */
    private void currencyF7Init() {
        BasedataEdit currencyF7 = this.getControl("currency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Without an account there is no currency list to filter by, so the picker is
            // cancelled and a tip is shown.
            if (EmptyUtil.isEmpty(this.getModel().getValue("accountbank"))) {
                getView().showTipNotification(ResManager.loadKDString("银行账户为空，请选择银行账户。", "AcctBlanceAddFormPlugin_0", SYSTEM_TYPE, new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                // 银行账户
                DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
                // 银行账户币别
                Set<Long> currencyIds = accountBank.getDynamicObjectCollection("currency") .stream()
                        .map(obj -> obj.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet());
                // 设置 filter
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // For an account with currency ids 1 and 2 the filter is id in {1, 2}, so only
                // those two currencies can be chosen.
                QFilter qFilter = new QFilter("id", "in", currencyIds);
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    /**
     * 手工新增余额保存
     * @param isOverride 是否覆盖更新
     */
    private void doSaveOperation(boolean isOverride) {
        // 当前账户
        DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
        // 保存账户余额记录
        DynamicObject balance;
        // The override path reloads the stored record. If none matches any more, it throws
        // KDBizException, which the caller catches and reports as isSuccess false.
        if (isOverride) {
            // 如果是覆盖更新
            balance = checkIfExist();
            if (EmptyUtil.isEmpty(balance)) {
                logger.error("覆盖余额异常，获取的余额信息【账户 {}，余额日期 {}】为空。", accountBank.getString("name"), this.getModel().getValue("bizdate"));
                throw new KDBizException(ResManager.loadKDString("余额覆盖异常，获取的余额信息为空。", "AcctBlanceAddFormPlugin_2", SYSTEM_TYPE, new Object[0]));
            }
            // 是否更新 标识
            balance.set("isupdate", "1");
        } else {
            // 新增余额
            balance = BusinessDataServiceHelper.newDynamicObject(ENTRY_BEI_BANKBALANCE);
            // 带出字段
            balance.set("accountbank", accountBank);   // 银行账户
            // New records copy the company and bank from the account and take bizdate and currency
            // from the form. On override these key fields keep their stored values.
            balance.set("company", accountBank.getDynamicObject("company"));   // 公司
            balance.set("bizdate", this.getModel().getValue("bizdate"));   // 业务日期
            balance.set("currency", this.getModel().getValue("currency"));   // 币别
            balance.set("bank", accountBank.getDynamicObject("bank")); // 银行
        }
        // 填写字段
        balance.set("billno", "HAND-".concat(String.valueOf(System.currentTimeMillis()))); // 单据编号
        // The bill number set just above comes from the current millisecond time with a HAND-
        // prefix, so an overwrite also replaces the stored number.
        balance.set("amount", this.getModel().getValue("amount"));    // 当前余额
        balance.set("valibalance", this.getModel().getValue("valibalance")); // 有效余额
        balance.set("lstbalance", this.getModel().getValue("lstbalance"));   // 日末余额
        balance.set("freezebalance", this.getModel().getValue("freezebalance")); // 冻结金额
        balance.set("datasource", "hand");   // 数据来源
        // Creator and create time are set on the override path too, so an overwritten record shows
        // the latest manual entry.
        balance.set("creator", RequestContext.get().getCurrUserId());  // 创建人
        balance.set("modifier", RequestContext.get().getCurrUserId()); // 修改人
        balance.set("createtime", DateUtils.getCurrentTime());     // 创建日期
        balance.set("modifytime", DateUtils.getCurrentTime());     // 修改日期
        // 保存数据
        if (isOverride) {
            // An overwrite updates the loaded existing record, while a new record goes through
            // save.
            SaveServiceHelper.update(new DynamicObject[]{balance});
        } else {
            SaveServiceHelper.save(new DynamicObject[]{balance});
        }
    }

    /**
     * 如果当前余额日期，当前账号、当前币别已经存在余额
     * @return 账户余额记录
     */
    private DynamicObject checkIfExist() {
        // 当前账户
        DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
        // 当前币别
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // 银行账号
        String acctBankNum = accountBank.getString("bankaccountnumber");
        // 所属公司
        String companyNum = accountBank.getDynamicObject("company").getString("number");
        // 币别编码
        String currencyNum = currency.getString("number");
        // 校验账户余额是否存在
        QFilter qFilter = new QFilter("accountbank.bankaccountnumber", QCP.equals, acctBankNum);
        // The match uses account number, company number, currency number and the exact bizdate,
        // not object ids. loadSingle gives the matching record or an empty result that callers
        // test with EmptyUtil.
        qFilter.and(new QFilter("company.number", QCP.equals, companyNum));
        qFilter.and(new QFilter("currency.number", QCP.equals, currencyNum));
        qFilter.and(new QFilter("bizdate", QCP.equals, this.getModel().getValue("bizdate")));
        return BusinessDataServiceHelper.loadSingle(ENTRY_BEI_BANKBALANCE, qFilter.toArray());
    }

    /**
     * 检查当前余额是否需要覆盖更新
     * 已存在余额时带出其当前余额、有效余额、冻结金额、日末余额
     */
    private void checkOverride() {
        DynamicObject balance = checkIfExist();
        if (EmptyUtil.isNoEmpty(balance)) {
            // setValue raises propertyChanged. The amount case first copies the stored amount into
            // valibalance, and the next line then overwrites valibalance with the stored value.
            this.getModel().setValue("amount", balance.getBigDecimal("amount"));    // 当前余额
            this.getModel().setValue("valibalance", balance.getBigDecimal("valibalance")); // 有效余额
            this.getModel().setValue("freezebalance", balance.getBigDecimal("freezebalance")); // 冻结金额
            this.getModel().setValue("lstbalance", balance.getBigDecimal("lstbalance"));   // 日末余额
        }
    }
}

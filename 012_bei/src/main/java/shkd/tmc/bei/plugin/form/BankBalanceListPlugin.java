/*
 * List plugin for the bank balance list. When the addbyacct operation succeeds, it opens the
 * shkd_acctbalanceadd form as a modal dialog.
 */
package shkd.tmc.bei.plugin.form;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 银行账户余额列表页面
 */
public class BankBalanceListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("addbyacct".equals(args.getOperateKey())) {
            if (args.getOperationResult().isSuccess()) {
                // 弹出手工新增账户余额编辑页面
                FormShowParameter showForm = new FormShowParameter();
                showForm.setFormId("shkd_acctbalanceadd");
                showForm.getOpenStyle().setShowType(ShowType.Modal);
                // The close-callback id matches the form id. The opened form returns an isSuccess
                // map to this view when it closes.
                showForm.setCloseCallBack(new CloseCallBack(this, "shkd_acctbalanceadd"));
                this.getView().showForm(showForm);
            }
        }
    }
}

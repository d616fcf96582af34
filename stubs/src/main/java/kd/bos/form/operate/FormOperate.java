// Stand-in for the host platform: an operation of a form or list, with the list rows it runs on.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate {
    private final ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, OperateOption option, ListSelectedRowCollection listSelectedData) {
        super(operateKey, option);
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}

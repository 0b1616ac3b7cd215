// Stand-in for the Kingdee Cosmic platform: the save operation of a bill or base data.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(IFormView view, OperateOption option) {
        super("save", view, option);
    }
}

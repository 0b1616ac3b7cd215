// Stand-in for the Kingdee Cosmic platform: the save operation of a bill or base data.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(OperateOption option) {
        super("save", option);
    }
}

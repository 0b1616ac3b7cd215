// Stand-in for the Kingdee Cosmic platform: the submit operation of a bill or base data.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {
    public Submit(OperateOption option) {
        super("submit", option);
    }
}

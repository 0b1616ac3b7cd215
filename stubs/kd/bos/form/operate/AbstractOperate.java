// Stand-in for the Kingdee Cosmic platform: the base of operations (key and options).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private final String operateKey;
    private OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        if (option != null) {
            this.option = option;
        }
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}

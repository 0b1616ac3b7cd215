// Stand-in for the Kingdee Cosmic platform: an operation being run on a form (its key, options and view).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private final IFormView view;

    public FormOperate(String operateKey, IFormView view, OperateOption option) {
        super(operateKey, option);
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}

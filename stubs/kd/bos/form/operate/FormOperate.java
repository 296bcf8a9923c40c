/* Platform stand-in: an operation invoked on a form; the source of the operation events. */
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate {
    private String operateKey;
    private IFormView view;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    private kd.bos.dataentity.entity.LocaleString operateName;

    /** The operation's name from the form's metadata (its key when none is given). */
    public kd.bos.dataentity.entity.LocaleString getOperateName() {
        return operateName;
    }

    public void setOperateName(kd.bos.dataentity.entity.LocaleString operateName) {
        this.operateName = operateName;
    }
}

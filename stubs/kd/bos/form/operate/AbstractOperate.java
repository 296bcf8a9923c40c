/* Platform stand-in: the base of operations. */
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();
}

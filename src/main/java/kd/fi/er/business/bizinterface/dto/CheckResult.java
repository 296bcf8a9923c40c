/*
 * Immutable pass or fail flag, created only through success() or fail() and read with isFail().
 */
package kd.fi.er.business.bizinterface.dto;

/**
 * 校验结果
 */
public class CheckResult {

    private final boolean fail;

    private CheckResult(boolean fail) {
        this.fail = fail;
    }

    public static CheckResult success() {
        return new CheckResult(false);
    }

    public static CheckResult fail() {
        return new CheckResult(true);
    }

    public boolean isFail() {
        return fail;
    }
}

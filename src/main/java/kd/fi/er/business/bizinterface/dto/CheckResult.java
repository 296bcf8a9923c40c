package kd.fi.er.business.bizinterface.dto;

/**
 * 校验结果：不通过时带提示
 */
public class CheckResult {

    private final boolean fail;
    private final String message;

    private CheckResult(boolean fail, String message) {
        this.fail = fail;
        this.message = message;
    }

    public static CheckResult success() {
        return new CheckResult(false, null);
    }

    public static CheckResult fail(String message) {
        return new CheckResult(true, message);
    }

    public boolean isFail() {
        return fail;
    }

    public String getMessage() {
        return message;
    }
}

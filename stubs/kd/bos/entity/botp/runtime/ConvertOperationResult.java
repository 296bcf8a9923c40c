/* Platform stand-in: the outcome of a push or draw: the target bills made, and why source bills were refused. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<DynamicObject> targetDataObjects = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The target bills, not saved. */
    public List<DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }
}

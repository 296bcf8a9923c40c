/* Platform stand-in: the outcome of a push or draw: the target bills made, and why source bills were refused. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {
    private final List<DynamicObject> targetDataObjects = new ArrayList<>();

    /** The target bills, not saved. */
    public List<DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }
}

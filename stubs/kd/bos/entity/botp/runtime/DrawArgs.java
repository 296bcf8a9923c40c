/* Platform stand-in: what to draw into a target bill: the source rows selected, by a rule (or the source's rule to the target). */
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.entity.DynamicObject;

public class DrawArgs extends PushArgs {
    private DynamicObject targetData;

    /** The bill being drawn into: its header is the header of the drawn data. */
    public DynamicObject getTargetData() {
        return targetData;
    }

    public void setTargetData(DynamicObject targetData) {
        this.targetData = targetData;
    }
}

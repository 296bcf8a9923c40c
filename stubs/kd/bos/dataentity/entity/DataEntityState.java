/* Platform stand-in: the state of a data entity; pushChanged marks data that a push (conversion) created. */
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean pushChanged;

    public boolean isPushChanged() {
        return pushChanged;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }

    private final java.util.Set<Integer> notBizChanged = new java.util.HashSet<>();

    /** Marks whether a change of the property (by ordinal) counts as a business change (one the close asks about). */
    public void setBizChanged(int ordinal, boolean bizChanged) {
        if (bizChanged) {
            notBizChanged.remove(ordinal);
        } else {
            notBizChanged.add(ordinal);
        }
    }
}

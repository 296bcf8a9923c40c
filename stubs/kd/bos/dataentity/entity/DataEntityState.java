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
}

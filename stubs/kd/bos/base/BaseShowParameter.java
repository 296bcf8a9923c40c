/* Platform stand-in: shows a base-data or bill record by pk (with the right to view it granted or not). */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    private boolean hasRight;

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}

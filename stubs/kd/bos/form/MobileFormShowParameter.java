/* Platform stand-in: shows a form on a mobile client (sliding in at a position). */
package kd.bos.form;

import kd.bos.bill.MobileFormPosition;

public class MobileFormShowParameter extends FormShowParameter {
    private MobileFormPosition position;

    public void setPosition(MobileFormPosition position) {
        this.position = position;
    }
}

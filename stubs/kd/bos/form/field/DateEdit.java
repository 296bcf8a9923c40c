/* Platform stand-in: the editor of a date field; its earliest selectable date is its "mindate" state. */
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    public void setMinDate(Date minDate) {
        setState("mindate", minDate);
    }
}

/* Platform stand-in: a date editor; the earliest and latest dates it offers are its "mindate" and "maxdate" states. */
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    public void setMinDate(Date date) {
        setState("mindate", date);
    }

    public void setMaxDate(Date date) {
        setState("maxdate", date);
    }
}

/* Platform stand-in: a date-time editor; its earliest and latest dates are its "mindate" and "maxdate" states. */
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
}

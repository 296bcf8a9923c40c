/* Platform stand-in: the compare operators of QFilter. */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String greater_than = ">";
    public static final String in = "in";
}

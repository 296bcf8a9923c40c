/* Platform stand-in: shows a list on a mobile client. */
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}

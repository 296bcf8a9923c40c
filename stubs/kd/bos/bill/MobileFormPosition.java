/* Platform stand-in: where a mobile form slides in. */
package kd.bos.bill;

public enum MobileFormPosition {
    Bottom
}

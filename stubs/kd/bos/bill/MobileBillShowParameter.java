/* Platform stand-in: shows a bill (or a bill's detail page) on a mobile client, new or by pk. */
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}

/* Platform stand-in: shows a form on a mobile client. */
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
}

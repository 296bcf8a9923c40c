/* Platform stand-in: the push operation of a list: the selected bills are converted into a target bill. */
package kd.bos.form.operate.botp;

import kd.bos.form.operate.FormOperate;

public class Push extends FormOperate {
}

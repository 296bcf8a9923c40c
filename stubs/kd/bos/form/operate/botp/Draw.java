/* Platform stand-in: the draw (select source bills) operation. */
package kd.bos.form.operate.botp;

import kd.bos.form.operate.FormOperate;

public class Draw extends FormOperate {
}

/* Platform stand-in: the submit-and-new operation. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class SubmitAndNew extends FormOperate {
}

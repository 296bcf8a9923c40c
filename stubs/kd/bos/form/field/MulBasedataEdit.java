/* Platform stand-in: a multi-select base-data editor; opening its F7 list fires beforeF7Select on its listeners. */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}

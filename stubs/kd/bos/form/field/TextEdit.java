/* Platform stand-in: the editor of a text field. */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}

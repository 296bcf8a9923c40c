/* Platform stand-in: a form's attachment panel; its files are bos_attachment rows (see AttachmentServiceHelper). */
package kd.bos.form.control;

public class AttachmentPanel extends Control {
}

/* Platform stand-in: message box kinds. */
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Permission, Test
}

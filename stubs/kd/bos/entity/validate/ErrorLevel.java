/* Platform stand-in: how grave an operation's error or validation message is. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning
}

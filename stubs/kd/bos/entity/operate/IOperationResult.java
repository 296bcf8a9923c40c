/* Platform stand-in: the result of an operation as plugins (and the after-operation event) read it. */
package kd.bos.entity.operate;

public interface IOperationResult {
    boolean isSuccess();
}

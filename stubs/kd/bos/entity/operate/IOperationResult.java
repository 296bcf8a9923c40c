/* Platform stand-in: the result of an operation as the after-operation event gives it. */
package kd.bos.entity.operate;

public interface IOperationResult {
    boolean isSuccess();
}

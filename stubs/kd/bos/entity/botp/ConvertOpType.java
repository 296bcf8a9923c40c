/* Platform stand-in: how a conversion was started: pushed from the source bills, or drawn into a target bill. */
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push, Draw
}

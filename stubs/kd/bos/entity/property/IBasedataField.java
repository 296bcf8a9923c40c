/* Platform stand-in: a field that references base data. */
package kd.bos.entity.property;

public interface IBasedataField {
    String getBaseEntityId();
}

/* Platform stand-in: the data model of a bill form. */
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    /** Whether the bill was created by a bill import (the stand-in has no bill import). */
    boolean isFromImport();
}

/* Platform stand-in: the base of mobile bill form plugins; the events are those of a bill plugin. */
package kd.bos.bill;

public abstract class AbstractMobBillPlugIn extends AbstractBillPlugIn {
}

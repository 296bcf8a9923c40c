/*
 * Mutable holder that lets a callee or lambda change a value the caller reads back afterwards.
 */
package kd.fi.er.common;

/**
 * 记录器：在多次调用之间传递并改写同一个记录值
 */
public class Recorder<T> {

    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}

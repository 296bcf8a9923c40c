/*
 * Immutable event that holds only the source string given to its constructor.
 */
package kd.fi.er.business.invoicecloud.v2.service;

/**
 * 触发一键报销的事件，记录触发它的动作
 */
public class QuickReimEvent {

    private final String source;

    public QuickReimEvent(String source) {
        this.source = source;
    }
}

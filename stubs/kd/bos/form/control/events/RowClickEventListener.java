/* Platform stand-in: listens to row clicks on an entry grid; a listener overrides what it handles. */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}

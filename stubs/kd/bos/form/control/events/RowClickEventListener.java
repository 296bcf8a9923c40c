/* Platform stand-in: hears row clicks on a grid; a listener handles only what it overrides. */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}

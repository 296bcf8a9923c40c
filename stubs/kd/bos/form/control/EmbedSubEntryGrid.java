/* Platform stand-in: a sub-entry grid shown inside its parent entry; column properties are states ("<prop>:<column>"). */
package kd.bos.form.control;

public class EmbedSubEntryGrid extends EntryGrid {
    public void setColumnProperty(String key, String property, Object value) {
        setState(property + ":" + key.toLowerCase(), value);
    }
}

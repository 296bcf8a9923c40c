/* Platform stand-in: a card entry (a grid of cards, one per row); the visibility of a child on a row is a state ("visible:<row>:<child>"). */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            setState("visible:" + row + ":" + key.toLowerCase(), visible);
        }
    }

    /** Properties of the card's children on a row (child key -> {property: value}), kept as the state "customproperties:<row>". */
    public void setCustomProperties(String key, int row, java.util.Map<String, Object> properties) {
        setState("customproperties:" + row, properties);
    }
}

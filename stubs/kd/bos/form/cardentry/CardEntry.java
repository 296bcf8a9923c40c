/* Platform stand-in: a card entry (a grid of cards, one per row); the visibility of a child on a row is a state ("visible:<row>:<child>"). */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            setState("visible:" + row + ":" + key.toLowerCase(), visible);
        }
    }
}

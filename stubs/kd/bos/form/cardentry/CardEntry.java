/* Platform stand-in: a card entry; the visibility of a child on a row is a state ("visible:<row>:<child>"). */
package kd.bos.form.cardentry;

import kd.bos.form.control.AbstractGrid;

public class CardEntry extends AbstractGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            setState("visible:" + row + ":" + key.toLowerCase(), visible);
        }
    }
}

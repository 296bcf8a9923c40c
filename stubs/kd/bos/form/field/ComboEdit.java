/* Platform stand-in: a drop-down editor; the items it shows are a state of the view. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        setState("comboitems", new ArrayList<>(items));
    }
}

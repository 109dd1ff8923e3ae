// Stand-in for the host platform's ComboEdit: a combo field whose runtime options are recorded.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The options set at runtime; null while the field's own options apply. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}

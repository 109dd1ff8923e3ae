// Stand-in for the host platform's CardEntry: an entry shown as cards; child visibility per row is
// recorded on the view (FormView.isVisible(key, row)).
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            ((FormView) getView()).setVisible(visible, key + "#" + row);
        }
    }

    /** The controls of the card's fields. */
    public List<Control> getControls() {
        List<Control> controls = new ArrayList<>();
        EntryProp entry = (EntryProp) getView().getModel().getProperty(getKey());
        for (DynamicProperty p : entry.getDynamicCollectionItemPropertyType().getProperties()) {
            Control c = getView().getControl(p.getName());
            if (c != null && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                controls.add(c);
            }
        }
        return controls;
    }
}

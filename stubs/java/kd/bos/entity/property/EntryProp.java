// Stand-in for the host platform's EntryProp: an entry (row collection) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;
    private final int defaultRows;
    private final boolean tree;

    public EntryProp(String name, DynamicObjectType itemType, int defaultRows, boolean tree) {
        super(name, "entry");
        this.itemType = itemType;
        this.defaultRows = defaultRows;
        this.tree = tree;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public int getDefaultRows() {
        return defaultRows;
    }

    public boolean isTree() {
        return tree;
    }
}

// Stand-in for the host platform's BasedataProp: a reference to a row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private DynamicObjectType itemType;

    public BasedataProp(String name, String kind, String baseEntityId) {
        super(name, kind);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The row type of a multi-select basedata field: id and the reference fbasedataid. */
    public synchronized DynamicObjectType getItemType() {
        if (itemType == null) {
            itemType = new DynamicObjectType(getName());
            itemType.addProperty(new DynamicProperty("id", "long"));
            itemType.addProperty(new BasedataProp("fbasedataid", "basedata", baseEntityId));
        }
        return itemType;
    }

    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}

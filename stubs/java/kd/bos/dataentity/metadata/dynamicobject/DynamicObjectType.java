// Stand-in for the host platform's DynamicObjectType: the properties of an entity or entry row.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
        if (property instanceof EntryProp) {
            ((EntryProp) property).getDynamicCollectionItemPropertyType().parent = this;
        }
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection all = new DataEntityPropertyCollection();
        all.addAll(properties.values());
        return all;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public DynamicProperty findProperty(String name) {
        return properties.get(name);
    }

    /** The type this entry row type belongs to; null for a main entity. */
    public DynamicObjectType getParent() {
        return parent;
    }

    /** Finds the entry, at any depth below this type, that declares the field. */
    public EntryProp findEntryOf(String field) {
        for (DynamicProperty p : properties.values()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (item.properties.containsKey(field)) {
                    return (EntryProp) p;
                }
                EntryProp deeper = item.findEntryOf(field);
                if (deeper != null) {
                    return deeper;
                }
            }
        }
        return null;
    }

    /** Finds an entry of this name at any depth below this type. */
    public EntryProp findEntry(String entryName) {
        for (DynamicProperty p : properties.values()) {
            if (p instanceof EntryProp) {
                if (p.getName().equals(entryName)) {
                    return (EntryProp) p;
                }
                EntryProp deeper = ((EntryProp) p).getDynamicCollectionItemPropertyType().findEntry(entryName);
                if (deeper != null) {
                    return deeper;
                }
            }
        }
        return null;
    }
}

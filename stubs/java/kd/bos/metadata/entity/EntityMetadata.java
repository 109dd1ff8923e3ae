// Stand-in for the host platform's EntityMetadata: the runtime metadata of a form's data entity.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
    private final String number;

    public EntityMetadata(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

// Stand-in for the host platform's AbstractElement: an element of designer metadata, known by its key.
package kd.bos.metadata;

public abstract class AbstractElement {
    public abstract String getKey();
}

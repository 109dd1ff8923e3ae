// Stand-in for the host platform's AbstractMetadata: designer or runtime metadata of a form or entity.
package kd.bos.metadata;

public abstract class AbstractMetadata {
}

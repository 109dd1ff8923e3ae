// Stand-in for the host platform's RadioGroupField: the field whose value is the picked radio's item.
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends Field {
}

// Stand-in for the host platform's EntryGrid: the grid showing an entry.
package kd.bos.form.control;

public class EntryGrid extends Control {
}

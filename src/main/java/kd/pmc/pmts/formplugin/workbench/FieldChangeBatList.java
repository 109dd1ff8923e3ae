/*
 * List plugin with no members of its own, so the list it is attached to runs only on inherited
 * AbstractListPlugin behaviour.
 */
package kd.pmc.pmts.formplugin.workbench;

import kd.bos.list.plugin.AbstractListPlugin;

public class FieldChangeBatList extends AbstractListPlugin {
}

// Stand-in for the platform's tree list plug-in base: a list plug-in that also sees the list's tree.
package kd.bos.list.plugin;

import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public TreeListModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }
}

// Stand-in for the platform's tree list model: the node of the list's tree the person clicked last.
package kd.bos.mvc.list;

import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeListModel implements TreeNodeClickListener {
    private Object currentNodeId;

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        currentNodeId = e.getNodeId();
    }
}

// Stand-in for the platform's tree control: holds its nodes, shows them when they change, and tells its
// listeners of a node click.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.Session;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = listeners();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        show();
    }

    public void addNodes(List<TreeNode> added) {
        nodes.addAll(added);
        show();
    }

    /**
     * Empty in this stub, and so is expand, unlike the platform's tree view, where both act on the
     * client's tree.
     */
    public void focusNode(TreeNode node) {
    }

    public void expand(String nodeId) {
    }

    private void show() {
        List<String> shown = new ArrayList<>();
        for (TreeNode n : nodes) {
            shown.add(n.getId() + " " + n.getText());
        }
        Session.log("tree " + key + ": " + String.join(", ", shown));
    }

    /** A person clicks a node. */
    public void nodeClick(String nodeId) {
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, null, nodeId));
        }
    }
}

// Stand-in for the platform's tree node.
package kd.bos.entity.tree;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}

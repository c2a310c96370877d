// Stand-in for the platform's field-tree builder: the entity's header fields (a base-data field also gives its
// ".id" node when asked), then, when asked, each entry with its fields (ids "entry.field" when asked).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(BillEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), type.getDisplayName(), true);
        add(root, type, "", option);
        return root;
    }

    private static void add(TreeNode parent, IDataEntityType type, String prefix, PropTreeBuildOption option) {
        for (IDataEntityProperty p : type.getProperties()) {
            if ("id".equals(p.getName()) || "seq".equals(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                if (option.isIncludeChildEntity()) {
                    TreeNode entry = new TreeNode(parent.getId(), p.getName(), p.getDisplayName().toString());
                    parent.addChild(entry);
                    add(entry, ((EntryProp) p).getDynamicCollectionItemPropertyType(),
                            option.isIncludeEntryEntityAsKeyPrefix() ? p.getName() + "." : "", option);
                }
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), prefix + p.getName(), p.getDisplayName().toString());
            parent.addChild(node);
            if (option.isIncludeBDPropPK() && ((DynamicProperty) p).getRefEntity() != null) {
                node.addChild(new TreeNode(node.getId(), node.getId() + ".id", p.getDisplayName() + ".id"));
            }
        }
    }
}

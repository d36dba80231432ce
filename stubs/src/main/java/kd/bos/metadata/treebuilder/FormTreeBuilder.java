// Stand-in for the host platform's class: the tree of an entity's properties (entries hold their fields).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.tree.TreeNode;

/**
 * Adds a node per property, recursing into collection properties; their children's ids take the
 * collection's name and a dot as prefix.
 */
public class FormTreeBuilder {
    private FormTreeBuilder() {
    }

    public static TreeNode buildDynamicPropertyTree(DynamicObjectType type, Object option) {
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName() == null ? type.getName()
            : type.getDisplayName().getLocaleValue());
        addProperties(root, type, "");
        return root;
    }

    private static void addProperties(TreeNode parent, DynamicObjectType type, String prefix) {
        for (IDataEntityProperty p : type.getProperties()) {
            TreeNode node = new TreeNode(parent.getId(), prefix + p.getName(),
                p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
            parent.addChild(node);
            if (p instanceof DynamicCollectionProperty) {
                addProperties(node, ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), p.getName() + ".");
            }
        }
    }
}

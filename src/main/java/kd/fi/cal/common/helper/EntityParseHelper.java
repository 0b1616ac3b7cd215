/*
 * Builds a tree of field nodes from a bill's entity metadata so a formula editor can offer its
 * fields. buildBillTreeNodes creates the root and, when requested, a primary-key node. addFields
 * then recurses through entry properties, lengthening a dotted path prefix at each level, so every
 * node id is the full property path.
 */
package kd.fi.cal.common.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 实体元数据解析：单据的字段树（供公式编辑器选择字段）
 */
public class EntityParseHelper {

    /**
     * 单据的字段树：根节点为单据，其下为表头字段（可含主键）与各分录，分录节点下为分录字段；节点 id 为字段的属性路径
     */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType type = parameter.getEntityType();
        TreeNode root = new TreeNode("", type.getName(), type.getDisplayName().getLocaleValue());
        if (parameter.isIncludePKField() && type.getPrimaryKey() != null) {
            root.addChild(new TreeNode(root.getId(), type.getPrimaryKey().getName(), type.getPrimaryKey().getName()));
        }
        addFields(root, type, "");
        return root;
    }

    private static void addFields(TreeNode node, EntityType type, String prefix) {
        for (IDataEntityProperty p : type.getProperties()) {
            // Entry properties become branch nodes and are recursed into with prefix plus name
            // plus ".", for example entryentity.material; other properties become leaves only when
            // they are fields of the type.
            if (p instanceof EntryProp) {
                EntityType entryType = (EntityType) ((EntryProp) p).getItemType();
                TreeNode entryNode = new TreeNode(node.getId(), prefix + p.getName(), text(p));
                addFields(entryNode, entryType, prefix + p.getName() + ".");
                node.addChild(entryNode);
            } else if (type.getFields().containsKey(p.getName())) {
                node.addChild(new TreeNode(node.getId(), prefix + p.getName(), text(p)));
            }
        }
    }

    private static String text(IDataEntityProperty p) {
        return p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue();
    }
}

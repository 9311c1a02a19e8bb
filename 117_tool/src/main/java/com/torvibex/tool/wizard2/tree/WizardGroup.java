package com.torvibex.tool.wizard2.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A group node of the wizard tree, containing wizard declarations
 * and child groups.
 * 
 */
public final class WizardGroup extends DefaultMutableTreeNode
{
    // parent extension name
    private String extensionName;
    // parent group
    private WizardGroup group;
    // display name
    private String displayName;
    // list of child nodes
    private ArrayList<TreeNode> childNodes;
    // list of procedures under this group
    private ArrayList<WizardDeclaration> procedures;


    /**
     * Constructs a group object.
     *
     * @param extensionName    name of the related extension
     * @param group            parent group of this group
     * @param displayName      name of this group
     */
    public WizardGroup(String extensionName, WizardGroup group,
        String displayName)
    {
        // Both lists start empty. The same declaration must be passed to add to appear in the
        // tree, and to addProcedure to appear in the popup menu built from the root.
        this.extensionName = extensionName;
        this.group = group;
        this.displayName = displayName;
        // Holds both WizardDeclaration and WizardGroup nodes. The overridden TreeNode methods
        // answer only from this list, never from the inherited children.
        this.childNodes = new ArrayList<TreeNode>();
        this.procedures = new ArrayList<WizardDeclaration>();
    }


    /**
     * This method returns the name of the related extension.
     *
     * @return the extension name
     */
    public final String getExtensionName()
    {   return extensionName;   }


    /**
     * This method returns the parent group.
     *
     * @return the parent group
     */
    public final WizardGroup getGroup()
    {   return group;   }


    /**
     * This method returns the displayed name of this group.
     *
     * @return the display name
     */
    public final String getDisplayName()
    {   return displayName;   }


    /**
     * This method adds a wizard to this group.
     *
     * @param proc     wizard to add
     */
    public final void addProcedure(WizardDeclaration proc)
    {   procedures.add(proc);   }


    /**
     * This method returns the list of procedures contained in this group.
     *
     * @return the procedures contained in this group
     */
    public final ArrayList<WizardDeclaration> getProcedures()
    {   return procedures;   }


    /**
     * This method returns true if this node is empty.
     *
     * @return true if this node is empty
     */
    public final boolean isEmpty()
    {
        // Only tree children are counted. A group holding procedures but no child nodes still
        // reports empty.
        if (childNodes.size() == 0)
            return true;
        return false;
    }


    /**
     * This method adds a wizard declaration to this group node.<br> 
     *
     * @param proc the wizard to add to this node
     */
    public final void add(WizardDeclaration proc)
    {   childNodes.add(proc);   }


    /**
     * This method adds a child group to this group node.
     *
     * @param group    the group to add to this node
     */
    public final void add(WizardGroup group)
    {   childNodes.add(group);   }


    /**
     * This method removes the given wizard declaration from this node.
     * 
     * @param child    wizard to remove
     */
    public final void remove(WizardDeclaration child)
    {   childNodes.remove(child);   }


    /**
     * This method removes the given child group from this node.
     *
     * @param child    child to remove
     */
    public final void remove(WizardGroup child)
    {   childNodes.remove(child);   }


    /**
     * Removes all node children.
     */
    public final void clear()
    {   childNodes.clear();   }


    /**
     * This method sorts the children. This method sorts wizards before groups
     * and each category is sorted alphabetically.
     */
    public final void sortChildren()
    {
        // Declarations come first, then groups, each kind ordered by lowercased name: the display
        // name of a declaration, enabled or not, and toString of a group. The tree model is not
        // notified; a displayed tree shows the new order only after WizardTree.resetTree.
        Collections.sort(childNodes, new Comparator<TreeNode>()
        {
            @Override
            public int compare(TreeNode n0, TreeNode n1)
            {
                boolean b0 = (n0 instanceof WizardGroup);
                boolean b1 = (n1 instanceof WizardGroup);
                // A declaration against a group gives 0 - 1 = -1, and a group against a
                // declaration gives 1 - 0 = 1.
                if (b0 != b1)
                    return (b0 ? 1 : 0) - (b1 ? 1 : 0);
                // Case is ignored, so "alpha" sorts before "Beta". Collections.sort is stable, so
                // names equal ignoring case keep their insertion order.
                return sortKey(n0).compareTo(sortKey(n1));
            }
        });
    }


    // Lowercased name of a node; a declaration's display name, without the markup toString adds
    // when it is disabled.
    private static String sortKey(TreeNode n)
    {
        String s = n.toString();
        if (n instanceof WizardDeclaration)
            s = ((WizardDeclaration) n).getDisplayName();
        return s.toLowerCase();
    }


    /**
     * This method must return the number of child objects.
     *
     * @return the number of child objects
     */
    @Override
    public final int getChildCount()
    {   return childNodes.size();   }


    /**
     * This method must return the child at the given index.
     *
     * @param index index of the child to return
     * @return     the child TreeNode
     */
    @Override
    public final TreeNode getChildAt(int index)
    {   return childNodes.get(index);   }


    /**
     * This method must return an enumeration of children.
     *
     * @return an Enumeration instance
     */
    @Override
    public final Enumeration children()
    {   return new Vector<TreeNode>(childNodes).elements();   }


    /**
     * This method must return the index of the given child.
     *
     * @param n        the child node
     * @return the index of the node, or -1 if it is not a child
     */
    @Override
    public final int getIndex(TreeNode n)
    {   return childNodes.indexOf(n);   }


    /**
     * This method must return true since this kind of MutableTreeNode is
     * allowed to have children.
     *
     * @return true
     */
    @Override
    public final boolean getAllowsChildren()
    {   return true;   }


    /**
     * This method returns false because this kind of MutableTreeNode is
     * not a leaf.
     *
     * @return false
     */
    @Override
    public final boolean isLeaf()
    {   return false;   }


    /**
     * This method returns the parent of the node.
     *
     * @return the parent node
     */
    @Override
    public final TreeNode getParent()
    {   return group;   }


    /**
     * This method returns the displayed name of the group.
     *
     * @return the displayed name of this group
     */
    @Override
    public final String toString()
    {   return getDisplayName();   }
}

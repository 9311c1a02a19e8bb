package com.torvibex.tool.wizard2.tree;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * This is a wizard declaration defining the characteristics of the related
 * <code>Wizard</code> contained in the extension with the specified name.<br>
 * 
 */
public final class WizardDeclaration extends DefaultMutableTreeNode
{
    // extension name
    private String extensionName;
    // group containing this declaration
    private WizardGroup group;
    // wizard internal name
    private String internalName;
    // wizard display name
    private String displayName;
    // true if the wizard must be enabled
    private boolean enabled;
    // name of the group option for this wizard
    private String groupOption;


    /**
     * Constructs a declaration object.
     *
     * @param extensionName    name of the related extension
     * @param group            group containing this declaration
     * @param internalName     internal name of the related wizard
     * @param displayName      displayed name of the related wizard
     */
    public WizardDeclaration(String extensionName, WizardGroup group,
        String internalName, String displayName)
    {   this(extensionName, group, internalName, displayName, null);   }


    /**
     * Constructs a declaration object.
     *
     * @param extensionName    name of the related extension
     * @param group            group containing this declaration
     * @param internalName     internal name of the related wizard
     * @param displayName      displayed name of the related wizard
     * @param groupOption      group option of this wizard
     */
    public WizardDeclaration(String extensionName, WizardGroup group,
        String internalName, String displayName, String groupOption)
    {
        // The group option may be null; getGroupOption then falls back to the extension name.
        this.extensionName = extensionName;
        this.group = group;
        this.internalName = internalName;
        this.displayName = displayName;
        this.groupOption = groupOption;
        // A declaration starts enabled, so toString shows the bare display name until
        // setEnabled(false) is called.
        this.enabled = true;
    }


    /**
     * This method returns the name of the related extension.
     *
     * @return the extension name
     */
    public final String getExtensionName()
    {   return extensionName;   }


    /**
     * This method returns the group containing this declaration.
     *
     * @return the group containing this declaration
     */
    public final WizardGroup getGroup()
    {   return group;   }


    /**
     * This method returns the internal name of the related wizard.
     *
     * @return the internal name
     */
    public final String getInternalName()
    {   return internalName;   }


    /**
     * This method returns the displayed name of the related wizard.
     *
     * @return the display name
     */
    public final String getDisplayName()
    {   return displayName;   }


    /**
     * This method returns the name of the group option.<br>
     * If this option has not been set for this wizard, the extension name
     * is returned.
     *
     * @return the option name
     */
    public final String getGroupOption()
    {
        // Wizards with no group option share their extension name as the key.
        // WizardTree.getPopupMenu then puts all such wizards of one extension in the same popup
        // section.
        if (this.groupOption != null)
            return this.groupOption;
        return extensionName;
    }


    /**
     * This method sets the value indicating if the wizard have to be enabled.
     *
     * @param enabled true if the related wizard must be enabled
     * @see           #isEnabled
     */
    public final void setEnabled(boolean enabled)
    {   this.enabled = enabled;   }


    /**
     * This method returns the value indicating if the related wizard have
     * to be enabled.
     *
     * @return true if the related wizard must be enabled
     * @see    #setEnabled
     */
    public final boolean isEnabled()
    {   return enabled;   }


    /**
     * This method must return the number of children but this object
     * is not allowed to have children.
     *
     * @return 0
     */
    @Override
    public final int getChildCount()
    {   return 0;   }


    /**
     * This method must return the child at the given index but for this
     * object it should be null.
     *
     * @return null
     */
    @Override
    public final TreeNode getChildAt(int index)
    {   return null;   }


    /**
     * This method must return an enumeration of children but for this object
     * it should be empty.
     *
     * @return an empty enumeration
     */
    @Override
    public final Enumeration children()
    {  return new Vector().elements();  }


    /**
     * This method must return the index of the given child but for this
     * object, it should be -1.
     *
     * @return -1
     */
    @Override
    public final int getIndex(TreeNode n)
    {   return -1;   }


    /**
     * This method must return false since this kind of MutableTreeNode is
     * not allowed to have children.
     *
     * @return false
     */
    @Override
    public final boolean getAllowsChildren()
    {   return false;   }


    /**
     * This method must return true because this kind of node should be a leaf.
     *
     * @return true
     */
    @Override
    public final boolean isLeaf()
    {   return true;   }


    /**
     * This method returns the parent of this node.<br>
     * Because it can not have children, this method is reimplemented and
     * returns its group parent.
     *
     * @return the parent
     */
    @Override
    public final TreeNode getParent()
    {   return group;   }


    /**
     * This method returns the displayed name of the related wizard,
     * shown in gray when the wizard is disabled.
     * 
     * @return the displayed text
     */
    @Override
    public final String toString()
    {
        // This text is the label shown by the tree. WizardGroup.sortChildren orders declarations
        // by the bare display name instead, so a disabled one keeps its alphabetical place.
        String name = getDisplayName();
        if (enabled)
            return name;
        // Swing label-based renderers read text starting with "<html>" as HTML, so the name is
        // drawn in gray rather than showing the tags.
        return "<html><font color=\"gray\">" + name + "</font></html>";
    }
}

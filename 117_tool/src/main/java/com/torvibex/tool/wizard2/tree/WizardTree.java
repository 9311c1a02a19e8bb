package com.torvibex.tool.wizard2.tree;

import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The wizard tree.
 * 
 */
public final class WizardTree implements ActionListener, TreeSelectionListener
{
    // the tool application
    private ToolApplication application;
    // the root of the tree of wizards
    private WizardGroup root;
    // the tree component
    private JTree tree;


    /**
     * Constructs the wizard tree.
     * 
     * @param application the tool application
     * @param root the root <code>WizardGroup</code>
     */
    public WizardTree(ToolApplication application, WizardGroup root)
    {
        this.application = application;
        this.root = root;

        this.tree = OrbitComponents.createTree();
        // The model reads structure through the overridden node methods of WizardGroup and
        // WizardDeclaration.
        this.tree.setModel(new DefaultTreeModel(this.root));

        // Selecting a declaration in the tree activates its wizard, as handled in valueChanged.
        this.tree.addTreeSelectionListener(this);
    }


    /**
     * This method returns the tree component.
     *
     * @return the tree component
     */
    public final JTree getComponent()
    {   return tree;   }


    /**
     * A method to construct the menu which will appear on right click.
     *
     * @return the popup menu
     */
    public final JPopupMenu getPopupMenu()
    {
        JPopupMenu popup = OrbitComponents.createPopupMenu();

        // sort procedures by group
        TreeMap<String, ArrayList<JMenuItem>> map = new TreeMap<String, ArrayList<JMenuItem>>();
        // Only the root's procedure list is read; declarations registered on nested groups get no
        // menu item. The TreeMap orders sections by group option key in case-sensitive String
        // order.
        ArrayList<WizardDeclaration> procedures = root.getProcedures();
        for (int i = 0; i < procedures.size(); i++)
        {
            WizardDeclaration proc = procedures.get(i);
            String grp = proc.getGroupOption();
            // create menu item for this wizard
            JMenuItem mi = OrbitComponents.createMenuItem(proc.getDisplayName());
            // The name and action command together identify the wizard. actionPerformed and
            // setFontAndEnabledPopupMenu both depend on these two values.
            mi.setName(proc.getExtensionName());
            mi.setActionCommand(proc.getInternalName());
            mi.addActionListener(this);
            // add menu item to the corresponding list
            ArrayList<JMenuItem> list = map.get(grp);
            // The first wizard of a group option creates that section's list.
            if (list == null)
            {
                list = new ArrayList<JMenuItem>();
                list.add(mi);
                map.put(grp, list);
            }
            else
            {
                list.add(mi);
            }
        }

        // sort each list and add popup menu items
        Iterator<String> iter = map.keySet().iterator();
        while(iter.hasNext())
        {
            // A separator goes before every section but the first, so three sections give two
            // separators.
            String key = iter.next();
            // add separator between groups
            if (popup.getComponentCount() > 0)
                popup.addSeparator();
            // sort this group
            ArrayList<JMenuItem> list = map.get(key);
            // The text comparison is case-sensitive, unlike the tree sort. "Zone" therefore sorts
            // before "area".
            Collections.sort(list, new Comparator<JMenuItem>()
            {
                @Override
                public int compare(JMenuItem p0, JMenuItem p1)
                {   return (p0.getText().compareTo(p1.getText()));   }
            });
            // add menu items of this group
            for (int i = 0; i < list.size(); i++)
                popup.add(list.get(i));
        }

        return popup;
    }


    /**
     * This method updates the font and enabled state of the popup menu items
     * according to the currently activated wizard.
     * 
     * @param popupMenu the popup menu
     */
    public final void setFontAndEnabledPopupMenu(JPopupMenu popupMenu)
    {
        // A null menu is ignored.
        if (popupMenu != null)
        {
            // While any wizard is active, every item is disabled and only the active one is bold.
            I_Wizard wizard = application.getToolWorkspace().getWizard();
            for (int j = 0; j < popupMenu.getComponentCount(); j++)
            {
                Component comp = popupMenu.getComponent(j);
                // Separators are not JMenuItems and are skipped.
                if (comp instanceof JMenuItem)
                {
                    JMenuItem item = (JMenuItem) comp;
                    // search for corresponding wizard
                    WizardDeclaration proc = null;
                    // An item matches only when both the extension name and the internal name are
                    // equal. The scan is linear for every item.
                    ArrayList<WizardDeclaration> procedures = root.getProcedures();
                    for (int i = 0; i < procedures.size(); i++)
                    {
                        WizardDeclaration p = procedures.get(i);
                        if (item.getName().equals(p.getExtensionName()) &&
                            item.getActionCommand().equals(p.getInternalName()))
                        {
                            proc = p;
                            break;
                        }
                    }
                    // change appearance
                    if (proc == null)
                    {
                        // An item with no matching declaration is disabled and shown plain.
                        item.setEnabled(false);
                        item.setFont((item.getFont()).deriveFont(Font.PLAIN));
                    }
                    else
                    {
                        if (wizard != null)
                        {
                            item.setEnabled(false);
                            // activated wizard appear in bold font
                            String name = wizard.getInternalName();
                            // Only the internal name is compared here, not the extension name.
                            if (name.equals(item.getActionCommand()))
                                item.setFont(item.getFont().deriveFont(Font.BOLD));
                            else
                                item.setFont((item.getFont()).deriveFont(Font.PLAIN));
                        }
                        else
                        {
                            // enabled wizard which can be activated
                            item.setEnabled(proc.isEnabled());
                            // The font is reset to plain because the same items may have been made
                            // bold by an earlier call.
                            item.setFont((item.getFont()).deriveFont(Font.PLAIN));
                        }
                    }
                }
            }
        }
    }


    /**
     * This method should be used to rebuild the wizard tree.
     */
    public final void resetTree()
    {   this.tree.setModel(new DefaultTreeModel(this.root));   }


    /**
     * This method is used to expand the tree.
     */ 
    public final void expandRowsTree()
    {
        // getRowCount grows as rows expand, so the loop also reaches rows revealed by earlier
        // expansions. This expands the whole tree from the top down.
        for (int i = 0; i < tree.getRowCount(); i++)
            tree.expandRow(i);
    }


    // ------------------------------------------------------------------------
    //                              LISTENERS
    // ------------------------------------------------------------------------


    /**
     * When a wizard is selected, it must be activated.
     * 
     * @param event the event
     */
    @Override
    public final void valueChanged(TreeSelectionEvent event)
    {
        // Every exception is logged here and none propagates out of the selection listener.
        try
        {
            TreePath path = event.getNewLeadSelectionPath();
            // The path is null when the selection is cleared. This includes the clearSelection
            // call below, which fires this listener again.
            if (path == null)
                return;
            // Selecting a group activates nothing, but its selection is still cleared below.
            TreeNode node = (TreeNode) path.getLastPathComponent();
            if (node instanceof WizardDeclaration)
            {
                WizardDeclaration proc = (WizardDeclaration) node;
                ToolAppExtension extension = application.findExtension(proc.getExtensionName());
                if (extension != null)
                {
                    Message.print("WizardTree", "Activation of wizard '" + proc.getInternalName() +
                        "' in extension '" + proc.getExtensionName() + "'");
                    // The finally block clears the busy cursor even if activation throws.
                    CursorManager.setBusyCursor();
                    try
                    {   extension.activateWizard(proc.getInternalName());   }
                    finally
                    {   CursorManager.clearBusyCursor();   }
                }
                else
                    Message.print("WizardTree", "Unable to find extension '" + proc.getExtensionName() + "'");
            }
            // Clearing the selection lets the same wizard be picked again and fire a new event.
            tree.clearSelection();
        }
        catch (Exception e)
        {   Message.printError("WizardTree", e, "Error while processing selection event");   }
    }


    /**
     * When a popupmenu item is selected, it must be activated.
     * 
     * @param event the event
     */
    @Override
    public final void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();
        if (source instanceof JMenuItem)
        {
            JMenuItem item = (JMenuItem) source;
            String ext = item.getName();
            // Items without a name or action command are ignored; items built by getPopupMenu
            // always set both.
            if (ext == null)
                return;
            String proc = item.getActionCommand();
            if (proc == null)
                return;
            ToolAppExtension extension = application.findExtension(ext);
            if (extension != null)
            {
                Message.print("WizardTree", "Activation of wizard '" + proc + "' in extension '" + ext + "'");
                CursorManager.setBusyCursor();
                try
                {   extension.activateWizard(proc);   }
                finally
                {   CursorManager.clearBusyCursor();   }
            }
            else
                Message.print("WizardTree", "Unable to find extension '" + ext + "'");
        }
    }
}

package com.torvibex.tool.action;

import com.torvibex.tool.ui.OrbitComponents;

import java.awt.AWTKeyStroke;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * An action of the user interface: a command with its label, tool tip, icon and keyboard
 * shortcut (mnemonic), and the listeners that carry it out. Buttons, check boxes and menu items
 * made from the action run it when pressed and follow its enabled state, label, icon and tool tip.
 * Actions are made by {@link ToolActionFactory}.
 */
public class ToolAction {

    /**
     * Listener carrying out an action.
     */
    public interface Listener {

        /**
         * The action was triggered <br>
         * @param action Action triggered
         */
        public void actionPerformed(ToolAction action);
    }

    /**
     * Listener that may decline an action triggered from the keyboard, so that it is offered to
     * the next action accepting the same keystroke.
     */
    public interface ConsumerListener extends Listener {

        /**
         * The action was triggered <br>
         * @param action Action triggered
         * @return True if the action was carried out (consumed)
         */
        public boolean actionPerformed2(ToolAction action);
    }

    /**
     * A component made from the action, with the parts of the action it shows.
     */
    private static final class Binding {
        private final WeakReference<AbstractButton> button;
        private final boolean withText;
        private final boolean withIcon;
        private final boolean withToolTip;

        private Binding(AbstractButton button, boolean withText, boolean withIcon, boolean withToolTip) {
            this.button = new WeakReference<AbstractButton>(button);
            this.withText = withText;
            this.withIcon = withIcon;
            this.withToolTip = withToolTip;
        }
    }

    /** Command of the action. */
    private final String command;

    /** Label shown to the user. */
    private String label;

    /** Tool tip shown to the user, or null. */
    private final String toolTip;

    /** Icon, or null. */
    private Icon icon;

    /** Keystroke of the action in {@link KeyStroke#getKeyStroke(String)} form, or null. */
    private String mnemonic;

    /** Is the action enabled. */
    private boolean enabled = true;

    /** Listeners carrying out the action. */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    /** Components made from the action (held weakly). */
    private final ArrayList<Binding> bindings = new ArrayList<Binding>();

    /**
     * Create an action <br>
     * @param command Command of the action
     * @param label Label shown to the user
     * @param toolTip Tool tip shown to the user (may be null)
     * @param icon Icon (may be null)
     * @param mnemonic Keystroke of the action (may be null)
     * @param listener Listener carrying out the action (may be null)
     */
    ToolAction(String command, String label, String toolTip, Icon icon, String mnemonic, Listener listener) {
        this.command = command;
        this.label = label;
        this.toolTip = toolTip;
        this.icon = icon;
        this.mnemonic = mnemonic;
        addListener(listener);
    }

    // -----------------------------------------------
    // Creation, see ToolActionFactory
    // -----------------------------------------------

    /**
     * Create an action whose label, tool tip, icon and keystroke come from the language settings <br>
     * @see ToolActionFactory#create(String, String, Listener)
     */
    public static ToolAction create(String command, String id, Listener listener) {
        return ToolActionFactory.create(command, id, listener);
    }

    /**
     * Create an action with a default label and tool tip <br>
     * @see ToolActionFactory#create(String, String, String, String, Listener)
     */
    public static ToolAction create(String command, String id, String label, String toolTip, Listener listener) {
        return ToolActionFactory.create(command, id, label, toolTip, listener);
    }

    /**
     * Load an icon image <br>
     * @see ToolActionFactory#loadIcon(String)
     */
    public static ImageIcon loadIcon(String name) {
        return ToolActionFactory.loadIcon(name);
    }

    // -----------------------------------------------
    // Properties
    // -----------------------------------------------

    /**
     * @return Command of the action
     */
    public String getCommand() {
        return command;
    }

    /**
     * @return Label shown to the user
     */
    public String getLabel() {
        return label;
    }

    /**
     * Change the label, also on the components made from the action <br>
     * @param label New label
     */
    public void setLabel(String label) {
        this.label = label;
        updateComponents();
    }

    /**
     * @return Tool tip shown to the user, or null
     */
    public String getToolTip() {
        return toolTip;
    }

    /**
     * @return Icon of the action, or null
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * Change the icon, also on the components made from the action <br>
     * @param icon New icon (may be null)
     */
    public void setIcon(Icon icon) {
        this.icon = icon;
        updateComponents();
    }

    /**
     * @return Keystroke of the action, such as "ctrl Z" or "pressed DELETE", or null
     */
    public String getMnemonic() {
        return mnemonic;
    }

    /**
     * Change the keystroke of the action <br>
     * @param mnemonic Keystroke in {@link KeyStroke#getKeyStroke(String)} form (may be null)
     */
    public void setMnemonic(String mnemonic) {
        this.mnemonic = mnemonic;
    }

    /**
     * Return whether a keystroke triggers this action <br>
     * @param keyStroke Keystroke typed
     * @return True if the keystroke is the mnemonic of the action
     */
    public boolean accepts(AWTKeyStroke keyStroke) {
        if (mnemonic == null || keyStroke == null) {
            return false;
        }
        KeyStroke own = KeyStroke.getKeyStroke(mnemonic);
        return own != null && own.equals(keyStroke);
    }

    /**
     * @return Is the action enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enable or disable the action and the components made from it <br>
     * @param enabled Is the action enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateComponents();
    }

    // -----------------------------------------------
    // Listeners
    // -----------------------------------------------

    /**
     * Add a listener carrying out the action <br>
     * @param listener Listener (null is ignored)
     */
    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    /**
     * Carry out the action: every listener is told <br>
     */
    public void doAction() {
        for (Listener listener : listeners) {
            listener.actionPerformed(this);
        }
    }

    /**
     * Carry out the action triggered from the keyboard <br>
     * A {@link ConsumerListener} may decline it; any other listener consumes it <br>
     * @return True if some listener consumed the action
     */
    public boolean doAction2() {
        boolean consumed = false;
        for (Listener listener : listeners) {
            if (listener instanceof ConsumerListener) {
                consumed |= ((ConsumerListener) listener).actionPerformed2(this);
            } else {
                listener.actionPerformed(this);
                consumed = true;
            }
        }
        return consumed;
    }

    // -----------------------------------------------
    // Components
    // -----------------------------------------------

    /**
     * Create a button showing the icon of the action, or its label when it has no icon <br>
     * @return Button
     */
    public JButton createButton() {
        return createButton(icon == null, icon != null, true);
    }

    /**
     * Create a button of the default style <br>
     * @param withText Show the label
     * @param withIcon Show the icon
     * @param withToolTip Show the tool tip
     * @return Button
     */
    public JButton createButton(boolean withText, boolean withIcon, boolean withToolTip) {
        return createButton(OrbitComponents.DEFAULT_BUTTON_STYLE, withText, withIcon, withToolTip);
    }

    /**
     * Create a button <br>
     * @param style Style of the button
     * @param withText Show the label
     * @param withIcon Show the icon
     * @param withToolTip Show the tool tip
     * @return Button
     */
    public JButton createButton(OrbitComponents.ButtonStyle style, boolean withText, boolean withIcon, boolean withToolTip) {
        return bind(OrbitComponents.createButton(style, withIcon ? icon : null, withText ? label : null), withText, withIcon, withToolTip);
    }

    /**
     * Create a toggle button showing the icon of the action, or its label when it has no icon <br>
     * @param selected Is the button selected
     * @return Toggle button
     */
    public JToggleButton createToggleButton(boolean selected) {
        return createToggleButton(selected, icon == null, icon != null, true);
    }

    /**
     * Create a toggle button of the default style <br>
     * @param selected Is the button selected
     * @param withText Show the label
     * @param withIcon Show the icon
     * @param withToolTip Show the tool tip
     * @return Toggle button
     */
    public JToggleButton createToggleButton(boolean selected, boolean withText, boolean withIcon, boolean withToolTip) {
        return createToggleButton(OrbitComponents.DEFAULT_BUTTON_STYLE, null, selected, withText, withIcon, withToolTip);
    }

    /**
     * Create a toggle button <br>
     * @param style Style of the button
     * @param group Group in which one button is selected (may be null)
     * @param selected Is the button selected
     * @param withText Show the label
     * @param withIcon Show the icon
     * @param withToolTip Show the tool tip
     * @return Toggle button
     */
    public JToggleButton createToggleButton(OrbitComponents.ButtonStyle style, ButtonGroup group, boolean selected, boolean withText,
            boolean withIcon, boolean withToolTip) {
        JToggleButton button = OrbitComponents.createToggleButton(style, withIcon ? icon : null, withText ? label : null);
        if (group != null) {
            group.add(button);
        }
        button.setSelected(selected);
        return bind(button, withText, withIcon, withToolTip);
    }

    /**
     * Create a radio button showing the label of the action <br>
     * @param selected Is the button selected
     * @return Radio button
     */
    public JRadioButton createRadioButton(boolean selected) {
        return createRadioButton(selected, true, false, true);
    }

    /**
     * Create a radio button <br>
     * @param selected Is the button selected
     * @param withText Show the label
     * @param withIcon Show the icon (in place of the radio mark)
     * @param withToolTip Show the tool tip
     * @return Radio button
     */
    public JRadioButton createRadioButton(boolean selected, boolean withText, boolean withIcon, boolean withToolTip) {
        return bind(OrbitComponents.createRadioButton(OrbitComponents.DEFAULT_RADIOBUTTON_STYLE, withText ? label : null, withIcon ? icon : null,
                selected), withText, withIcon, withToolTip);
    }

    /**
     * Create a check box showing the label of the action <br>
     * @param selected Is the box checked
     * @return Check box
     */
    public JCheckBox createCheckBox(boolean selected) {
        return bind(OrbitComponents.createCheckBox(label, null, selected), true, false, true);
    }

    /**
     * Create a menu item <br>
     * @param accelerator Keystroke shown and handled by the menu (may be null)
     * @param withText Show the label
     * @param withIcon Show the icon
     * @param withToolTip Show the tool tip
     * @return Menu item
     */
    public JMenuItem createMenuItem(KeyStroke accelerator, boolean withText, boolean withIcon, boolean withToolTip) {
        JMenuItem item = OrbitComponents.createMenuItem(withText ? label : null, withIcon ? icon : null);
        item.setAccelerator(accelerator);
        return bind(item, withText, withIcon, withToolTip);
    }

    /**
     * Create a check box menu item <br>
     * @param accelerator Keystroke shown and handled by the menu (may be null)
     * @param selected Is the item checked
     * @param withText Show the label
     * @param withIcon Show the icon
     * @param withToolTip Show the tool tip
     * @return Check box menu item
     */
    public JCheckBoxMenuItem createCheckBoxMenuItem(KeyStroke accelerator, boolean selected, boolean withText, boolean withIcon,
            boolean withToolTip) {
        JCheckBoxMenuItem item = OrbitComponents.createCheckBoxMenuItem(withText ? label : null, withIcon ? icon : null, selected);
        item.setAccelerator(accelerator);
        return bind(item, withText, withIcon, withToolTip);
    }

    /**
     * Add a button made from the action to a container, such as a tool bar <br>
     * @param container Container
     * @return Button added
     */
    public JButton addTo(Container container) {
        JButton button = createButton();
        container.add(button);
        return button;
    }

    /**
     * Add a button made from the action to a container, such as a tool bar <br>
     * @param container Container
     * @param withText Show the label
     * @param withIcon Show the icon
     * @param withToolTip Show the tool tip
     * @return Button added
     */
    public JButton addTo(Container container, boolean withText, boolean withIcon, boolean withToolTip) {
        JButton button = createButton(withText, withIcon, withToolTip);
        container.add(button);
        return button;
    }

    /**
     * Add a menu item showing the label and icon of the action to a popup menu <br>
     * @param popupMenu Popup menu
     * @return Menu item added
     */
    public JMenuItem addTo(JPopupMenu popupMenu) {
        return addTo(popupMenu, true, true, true);
    }

    /**
     * Add a menu item made from the action to a popup menu <br>
     * @param popupMenu Popup menu
     * @param withText Show the label
     * @param withIcon Show the icon
     * @param withToolTip Show the tool tip
     * @return Menu item added
     */
    public JMenuItem addTo(JPopupMenu popupMenu, boolean withText, boolean withIcon, boolean withToolTip) {
        JMenuItem item = createMenuItem(null, withText, withIcon, withToolTip);
        popupMenu.add(item);
        return item;
    }

    /**
     * Add a menu item made from the action to a menu <br>
     * @param menu Menu
     * @param accelerator Keystroke shown and handled by the menu (may be null)
     * @param withText Show the label
     * @param withIcon Show the icon
     * @param withToolTip Show the tool tip
     * @return Menu item added
     */
    public JMenuItem addTo(JMenu menu, KeyStroke accelerator, boolean withText, boolean withIcon, boolean withToolTip) {
        JMenuItem item = createMenuItem(accelerator, withText, withIcon, withToolTip);
        menu.add(item);
        return item;
    }

    /**
     * Add a check box item showing the label of the action to a popup menu <br>
     * @param popupMenu Popup menu
     * @param selected Is the item checked
     * @return Check box menu item added
     */
    public JCheckBoxMenuItem addAsCheckBox(JPopupMenu popupMenu, boolean selected) {
        return addAsCheckBox(popupMenu, null, selected, true, false, true);
    }

    /**
     * Add a check box item made from the action to a popup menu <br>
     * @param popupMenu Popup menu
     * @param accelerator Keystroke shown and handled by the menu (may be null)
     * @param selected Is the item checked
     * @param withText Show the label
     * @param withIcon Show the icon
     * @param withToolTip Show the tool tip
     * @return Check box menu item added
     */
    public JCheckBoxMenuItem addAsCheckBox(JPopupMenu popupMenu, KeyStroke accelerator, boolean selected, boolean withText, boolean withIcon,
            boolean withToolTip) {
        JCheckBoxMenuItem item = createCheckBoxMenuItem(accelerator, selected, withText, withIcon, withToolTip);
        popupMenu.add(item);
        return item;
    }

    /**
     * Let a component run the action and follow its state.
     */
    private <B extends AbstractButton> B bind(B button, boolean withText, boolean withIcon, boolean withToolTip) {
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doAction();
            }
        });
        Binding binding = new Binding(button, withText, withIcon, withToolTip);
        synchronized (bindings) {
            bindings.add(binding);
        }
        apply(binding, button);
        return button;
    }

    /**
     * Show the current state of the action on all components made from it.
     */
    private void updateComponents() {
        synchronized (bindings) {
            for (Iterator<Binding> it = bindings.iterator(); it.hasNext();) {
                Binding binding = it.next();
                AbstractButton button = binding.button.get();
                if (button == null) {
                    it.remove();
                } else {
                    apply(binding, button);
                }
            }
        }
    }

    /**
     * Show the current state of the action on one component.
     */
    private void apply(Binding binding, AbstractButton button) {
        button.setEnabled(enabled);
        if (binding.withText) {
            button.setText(label);
        }
        if (binding.withIcon) {
            button.setIcon(icon);
        }
        if (binding.withToolTip) {
            // Without own tool tip the label is shown
            button.setToolTipText(toolTip != null && toolTip.length() > 0 ? toolTip : label);
        }
    }
}

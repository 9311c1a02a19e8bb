/*
 * Shows one of several titled components at a time, chosen through a combo box above a content
 * area. Titles and components sit in holders and comboBoxModel at the same indexes; addComponent
 * and removeComponent change both together. selectComponent swaps the content and moves the combo
 * box without reacting to its own event. It then notifies listeners with the previous and new
 * component. itemStateChanged turns a user's combo choice into selectComponent by matching the
 * selected title.
 */
package com.torvibex.app.edl.util;

import com.torvibex.app.framework.workspace.SearchPanelListener;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public final class ComboPane
    implements ItemListener
{
    private String title;

    /** List of held components, can not contain null. */
    private ArrayList<ItemHolder> holders;

    /** Index of the selected holder. */
    private int activeIndex;

    /** The root panel which contains the combo and the content. */
    private JPanel rootPanel;

    /** The panel containing the combo box. */
    private JPanel comboBoxPanel;

    /** The panel containing the content component. */
    private JPanel contentPanel;

    private DefaultComboBoxModel<String> comboBoxModel;

    private JComboBox<String> comboBox;

    /** Set while the selection is changed programmatically, so combo box events are ignored. */
    private boolean ignoreEvents;

    /** List of listeners on this object. */
    private ArrayList<Listener> listeners;

    /** Constructor. */
    public ComboPane(String t)
    {
        title = t;
        holders = new ArrayList<ItemHolder>();
        // -1 means nothing has been shown yet; selectComponent and the active getters depend on
        // this.
        activeIndex = -1;

        comboBoxModel = new DefaultComboBoxModel<String>();
        comboBox = OrbitComponents.createComboBox(comboBoxModel);
        // Stays disabled until the first component is added.
        comboBox.setEnabled(false);
        comboBox.addItemListener(this);

        // Alignment 0 is FlowLayout.LEFT; the zero gaps keep the label and combo box tight.
        JPanel p = OrbitComponents.createPanel(new FlowLayout(0, 0, 0));

        if (title != null)
        {
            p.add(OrbitComponents.createLabel(title + " "));
        }

        p.add(comboBox);

        comboBoxPanel = OrbitComponents.createPanel(new HorizontalLayout());
        comboBoxPanel.add(p);

        contentPanel = OrbitComponents.createPanel(new BorderLayout());

        rootPanel = OrbitComponents.createPanel(new BorderLayout());
        rootPanel.add(comboBoxPanel, BorderLayout.NORTH);
        rootPanel.add(contentPanel, BorderLayout.CENTER);

        listeners = new ArrayList<Listener>();
    }

    public final JComponent getComponent()
    {
        return rootPanel;
    }

    public final JPanel getComboBoxPanel()
    {
        return comboBoxPanel;
    }

    public final void addComboBoxComponent(JComponent c)
    {
        comboBoxPanel.add(c);
        // Revalidates the whole pane so the added component gets laid out.
        rootPanel.validate();
    }

    public final void removeComboBoxComponent(JComponent c)
    {
        comboBoxPanel.remove(c);
    }

    public final JPanel getContentPanel()
    {
        return contentPanel;
    }

    public final void addComponent(String t, JComponent c)
    {
        holders.add(new ItemHolder(c, t));
        comboBoxModel.addElement(t);
        // Each add moves the combo box to the first entry without setting ignoreEvents. If that
        // changes the selection, itemStateChanged switches the content to component 0; for
        // example, adding a fourth entry while the third is shown brings back the first.
        comboBox.setSelectedIndex(0);
        comboBox.setEnabled(true);
    }

    /**
     * Only the first holder whose title equals t is removed, together with the model entry at the
     * same index, so the two lists stay aligned.
     */
    public final void removeComponent(String t, JComponent c)
    {
        for (int ii = 0; ii < holders.size(); ii++)
        {
            ItemHolder h = holders.get(ii);

            if (h.getTitle().equals(t))
            {
                holders.remove(ii);
                comboBoxModel.removeElementAt(ii);
                return;
            }
        }
    }

    public final int getComponentCount()
    {
        return holders.size();
    }

    public final JComponent getComponent(int index)
    {
        // An index outside 0 to size - 1 throws IndexOutOfBoundsException from ArrayList.
        ItemHolder h = holders.get(index);
        return (JComponent) h.getObject();
    }

    public final String getTitle(int index)
    {
        ItemHolder h = holders.get(index);
        return h.getTitle();
    }

    public final int getActiveIndex()
    {
        return activeIndex;
    }

    public final JComponent getActiveComponent()
    {
        // Before any selection activeIndex is -1, so this throws IndexOutOfBoundsException.
        return getComponent(activeIndex);
    }

    public final String getActiveTitle()
    {
        return getTitle(activeIndex);
    }

    public final void selectComponent(int index)
    {
        // Reselecting the shown component returns early, so listeners get no event.
        if (index == activeIndex)
        {
            return;
        }
        else if (activeIndex == -1)
        {
            // With nothing shown yet, component 0 is reported as previous. For example, a first
            // selectComponent(2) notifies listeners with (component 0, component 2).
            activeIndex = 0;
        }

        JComponent prev = getComponent(activeIndex);

        // Clears the content area so only the chosen component is in the BorderLayout panel.
        contentPanel.removeAll();

        JComponent c = getComponent(index);
        contentPanel.add(c);
        activeIndex = index;

        // The flag makes itemStateChanged ignore the event this call fires, so selection does not
        // re-enter selectComponent.
        ignoreEvents = true;
        comboBox.setSelectedIndex(activeIndex);
        ignoreEvents = false;

        // fire event
        Listener[] snapshot = listListeners();
        // Loops over a copy, so a listener may add or remove listeners; a RuntimeException from
        // one listener is logged and the rest are still called.
        for (int ii = 0; ii < snapshot.length; ii++)
        {
            try
            {
                Listener listener = snapshot[ii];

                listener.changePanel(prev, c);
            }
            catch (RuntimeException ex)
            {
                Message.printError("ComboPane", ex,
                    "Error while distributing change panel event");
            }
        }

        // Layout is redone only after listeners have run, so their changes are included.
        comboBoxPanel.validate();
        comboBoxPanel.repaint();

        contentPanel.validate();
        contentPanel.repaint();

        rootPanel.validate();
        rootPanel.repaint();
    }

    /**
     * Returns the first index whose title equals t, or -1.
     */
    public final int indexOf(String t)
    {
        for (int ii = 0; ii < holders.size(); ii++)
        {
            if (getTitle(ii).equals(t))
            {
                return ii;
            }
        }

        return -1;
    }

    /**
     * Compares by identity, not equals, and returns -1 when c is not held.
     */
    public final int indexOf(JComponent c)
    {
        for (int ii = 0; ii < holders.size(); ii++)
        {
            if (getComponent(ii) == c)
            {
                return ii;
            }
        }

        return -1;
    }

    /**
     * Does nothing when c is not held.
     */
    public final void selectComponent(JComponent c)
    {
        for (int ii = 0; ii < holders.size(); ii++)
        {
            if (getComponent(ii) == c)
            {
                selectComponent(ii);
                return;
            }
        }
    }

    /** Caught events from children. */
    @Override
    public final void itemStateChanged(ItemEvent e)
    {
        try
        {
            Object source;

            // Only events from this pane's own combo box are handled.
            if ((source = e.getSource()) == comboBox)
            {
                if (ignoreEvents)
                {
                    return;
                }

                // Matching by title means duplicate titles always resolve to the first holder with
                // that title.
                String n = (String) comboBox.getSelectedItem();

                int index = -1;

                int size = holders == null ? 0 : holders.size();

                for (int ii = 0; ii < size; ii++)
                {
                    ItemHolder h = holders.get(ii);

                    if (h.getTitle().equals(n))
                    {
                        index = ii;
                        break;
                    }
                }

                // No match, for example a null selection after the model was emptied, leaves the
                // content unchanged.
                if (index < 0)
                {
                    return;
                }
                else if (index == activeIndex)
                {
                    return;
                }

                selectComponent(index);
            }
        }
        catch (RuntimeException ex)
        {
            // Errors are logged so they do not escape into Swing's event dispatch.
            Message.printError("ComboPane", ex, "Error during item-event processing");
        }
    }

    /**
     * Adds a listener to this object.
     * @param l The listener.
     */
    public final void addListener(Listener l)
    {
        // Add, remove and listListeners all lock the same list, so snapshots never see a half-done
        // change.
        synchronized (listeners)
        {
            listeners.add(l);
        }
    }

    /**
     * Removes a listener from this object.
     * @param l The listener.
     */
    public final void removeListener(Listener l)
    {
        synchronized (listeners)
        {
            listeners.remove(l);
        }
    }

    /**
     * Returns the array of listeners currently listening to this pane.
     * @return The array of listeners listening to this pane.
     */
    public final Listener[] listListeners()
    {
        synchronized (listeners)
        {
            // Returns a copy; changing the array does not change the registered listeners.
            return listeners.toArray(new Listener[0]);
        }
    }

    /**
     * Called after the content panel holds the new component, but before the panels are
     * revalidated.
     */
    public static interface Listener
    {
        void changePanel(JComponent previous, JComponent current);
    }

    /**
     * Forwards panel changes to a SearchPanelListener as changedSearchPanel calls.
     */
    static class SearchListener implements Listener
    {

        private SearchPanelListener searchPanelListener;

        SearchListener(SearchPanelListener searchPanelListener)
        {
            this.searchPanelListener = searchPanelListener;
        }

        public SearchPanelListener getSearchListener()
        {
            return searchPanelListener;
        }

        @Override
        public void changePanel(JComponent previous, JComponent current)
        {
            searchPanelListener.changedSearchPanel(previous, current);
        }
    }
}

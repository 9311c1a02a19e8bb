/*
 * Lets the user edit a comma-separated tag text in a dialog: editTags cleans and splits the given
 * text into a list model, builds the dialog and shows it, and after it closes turns the model back
 * into cleaned text. The combo box offers the tags of the open data sets. One listener,
 * actionPerformed, serves all four buttons, so Add and Remove edit the shared model while OK and
 * Cancel set accepted and hide the dialog. editTags reads accepted only after setVisible(true)
 * returns, so the dialog must block until it is hidden.
 */
package com.torvibex.orbitx.uif.util.tags;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * A dialog to edit the tags of a resource: the tags are listed, a tag is typed or chosen among
 * the tags of the open data sets and added, selected tags are removed.
 */
public final class TagsChooser implements ActionListener {

	private final DefaultListModel<String> tagsModel = new DefaultListModel<String>();
	private final JList<String> tagsList = new JList<String>(tagsModel);
	private final JComboBox<String> tagBox;
	private final JButton addButton;
	private final JButton removeButton;
	private final JButton okButton;
	private final JButton cancelButton;
	private JDialog dialog;
	/**
	 * Only OK sets this, so closing the dialog any other way counts as cancelled.
	 */
	private boolean accepted = false;

	private TagsChooser(ArrayList<String> tags, TreeSet<String> knownTags) {
		for (String tag : tags) {
			tagsModel.addElement(tag);
		}
		tagBox = OrbitComponents.createComboBox(new DefaultComboBoxModel<String>(knownTags.toArray(new String[0])));
		tagBox.setEditable(true);
		// A combo model built from an array starts with its first item selected, so this empties
		// the editor instead of offering a known tag as the typed text.
		tagBox.setSelectedItem("");
		addButton = createButton("uif.tags.chooser.button.add", "Add");
		removeButton = createButton("uif.tags.chooser.button.remove", "Remove");
		okButton = createButton("tool.dialog.ok", "OK");
		cancelButton = createButton("tool.dialog.cancel", "Cancel");
	}

	/**
	 * Each button gets this object as its listener, and actionPerformed tells the buttons apart by
	 * event source.
	 */
	private JButton createButton(String key, String text) {
		JButton button = OrbitComponents.createButton(Settings.getLanguage(key, text));
		button.addActionListener(this);
		return button;
	}

	/**
	 * Let the user edit tags.
	 *
	 * @param desktop the desktop (its open data sets give the tags offered)
	 * @param component the component the dialog is shown over
	 * @param tags the tags as text (may be null)
	 * @return the new tags as text (null when none), or the given tags cleaned when cancelled
	 */
	public static String editTags(UIFDesktop desktop, JComponent component, String tags) {
		// The text is cleaned before it is split, so "a; b, a" lists as [a, b] and null lists
		// nothing.
		TagsChooser chooser = new TagsChooser(TagsManager.splitTags(TagsManager.checkStringTags(tags)),
				getKnownTags(desktop));
		JPanel addPanel = OrbitComponents.createPanel(new HorizontalLayout());
		addPanel.add(chooser.tagBox, HorizontalLayout.place(0, true, true));
		addPanel.add(chooser.addButton, HorizontalLayout.place(2));
		JPanel buttonPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
		buttonPanel.add(chooser.removeButton);
		buttonPanel.add(chooser.okButton);
		buttonPanel.add(chooser.cancelButton);
		JPanel panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f).setExtraBorder(5));
		panel.add(addPanel, VerticalLayout.place(0, true));
		panel.add(OrbitComponents.createScrollPane(chooser.tagsList), VerticalLayout.place(5, true, true));
		panel.add(buttonPanel, VerticalLayout.place(5, true));

		chooser.dialog = MessageDialog.createDialog(component,
				Settings.getLanguage("uif.tags.chooser.title", "Tags"), true, panel);
		chooser.dialog.setVisible(true);
		chooser.dialog.dispose();
		// Cancelling still returns the cleaned input, e.g. " a;;a " gives "a", and an empty input
		// gives null.
		if (!chooser.accepted) {
			return TagsManager.checkStringTags(tags);
		}
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < chooser.tagsModel.size(); i++) {
			result.add(chooser.tagsModel.get(i));
		}
		// An empty list joins to "", which checkStringTags turns into null.
		return TagsManager.checkStringTags(TagsManager.createStringTags(result));
	}

	/**
	 * @return the tags of the open data sets, sorted
	 */
	private static TreeSet<String> getKnownTags(UIFDesktop desktop) {
		// With the case-insensitive order, "Road" and "road" count as one tag, and the set keeps
		// the one added first.
		TreeSet<String> known = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		// A failure is only logged, and the tags gathered before it are still offered.
		try {
			for (DataSetItem item : desktop.getDataSetList().getItems()) {
				DataSetDescription description = item.getDataSet().getDataSetDescription();
				if (description != null) {
					known.addAll(TagsManager.splitTags(description.getTags()));
				}
			}
		} catch (Exception e) {
			Message.printError("TagsChooser", e, "Error while reading the tags of the open data sets");
		}
		return known;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source == addButton) {
			// Reading the editor item rather than the selection takes in typed text that was never
			// committed. Splitting it lets "a, b" add two tags. The contains check is
			// case-sensitive, so "Road" and "road" can both be added.
			Object typed = tagBox.getEditor().getItem();
			for (String tag : TagsManager.splitTags((typed == null) ? null : typed.toString())) {
				if (!tagsModel.contains(tag)) {
					tagsModel.addElement(tag);
				}
			}
			tagBox.setSelectedItem("");
		} else if (source == removeButton) {
			// Each tag occurs once in the model because Add skips tags it already holds, so
			// removing the first match removes the tag entirely.
			for (String tag : tagsList.getSelectedValuesList()) {
				tagsModel.removeElement(tag);
			}
		} else if (source == okButton) {
			// This is set before the dialog is hidden, because hiding it lets editTags go on and
			// read the flag.
			accepted = true;
			dialog.setVisible(false);
		} else if (source == cancelButton) {
			dialog.setVisible(false);
		}
	}
}

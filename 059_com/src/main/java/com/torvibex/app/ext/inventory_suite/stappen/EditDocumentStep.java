package com.torvibex.app.ext.inventory_suite.stappen;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard;
import com.torvibex.app.ext.inventory_suite.project.Document;
import com.torvibex.app.ext.inventory_suite.project.DocumentModel;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Wizard step to add documents (any file) to the inventory object and to remove them again.
 */
@SuppressWarnings("serial")
public final class EditDocumentStep extends AbstractWizardStep implements I_WizardStep2, ActionListener {

	/** State of a document that is in use. */
	public static final String STATE_ACTIVE = "1";

	/** The client. */
	private final InventorySuiteClient client;

	private final JButton addButton;
	private final JButton deleteButton;
	private final DefaultComboBoxModel<DocumentItem> documentModel = new DefaultComboBoxModel<DocumentItem>();
	private final JComboBox<DocumentItem> documentComboBox;

	/**
	 * Creates the step.
	 *
	 * @param client the inventory suite client
	 * @param wizard the wizard
	 * @param title title of the step
	 * @param description description of the step
	 */
	public EditDocumentStep(InventorySuiteClient client, I_InventoryItemWizard wizard, String title, String description) {
		super(wizard, title, description);
		this.client = client;

		JPanel panel = WizardStyle.stepPanel();
		WizardStyle.text(panel, Settings.getLanguage("inventarisatie_suite.step.doc.text",
				"Voeg documenten toe aan het object of verwijder ze."), 5);
		addButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.step.doc.add", "Document toevoegen"));
		addButton.addActionListener(this);
		WizardStyle.button(panel, addButton, 5);
		documentComboBox = OrbitComponents.createComboBox(documentModel);
		WizardStyle.component(panel, documentComboBox, 5);
		deleteButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.step.doc.delete", "Document verwijderen"));
		deleteButton.addActionListener(this);
		WizardStyle.button(panel, deleteButton, 5);

		JPanel basicComponent = super.generateBasicComponent();
		WizardStyle.component(basicComponent, panel, VerticalLayout.place(5, true, true));
		super.setComponent(basicComponent);
	}

	@Override
	public void activatedStep() {
		refreshDocuments();
	}

	/* Reloads the documents of the current object into the list. */
	private void refreshDocuments() {
		documentModel.removeAllElements();
		String objId = client.getObjId();
		String theme = client.getObjectTheme();
		if (objId != null && theme != null) {
			client.setDocumentList(theme, objId);
			List<Document> documents = client.getDocumentList();
			if (documents != null) {
				for (Document document : documents) {
					documentModel.addElement(new DocumentItem(document));
				}
			}
		}
		addButton.setEnabled(objId != null && theme != null);
		deleteButton.setEnabled(documentModel.getSize() > 0);
	}

	/**
	 * Makes the document record for a file of the current object.
	 *
	 * @param theme the theme of the object
	 * @param objId the object id (a number)
	 * @param file the document file
	 * @param existing the documents the object has already (may be null)
	 * @return the record, with the next free document id
	 */
	public static Document createDocument(String theme, String objId, File file, List<Document> existing) {
		int nextId = 1;
		if (existing != null) {
			for (Document d : existing) {
				Object value = d.getField(DocumentModel.DOCUMENTID[0]);
				if (value != null) {
					nextId = Math.max(nextId, Numbers.getInteger(value.toString(), 0) + 1);
				}
			}
		}
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		Document document = new Document(new DocumentModel(), null);
		document.setField(DocumentModel.THEME[0], theme);
		document.setField(DocumentModel.ID[0], Integer.valueOf(objId));
		document.setField(DocumentModel.DOCUMENTID[0], Integer.valueOf(nextId));
		document.setField(DocumentModel.STATE[0], STATE_ACTIVE);
		document.setField(DocumentModel.DESCRIPTION[0], dot > 0 ? name.substring(0, dot) : name);
		document.setField(DocumentModel.FILETYPE[0], dot > 0 ? name.substring(dot + 1).toLowerCase() : "");
		document.setField(DocumentModel.FILEPOINTER[0], file.getAbsolutePath());
		document.setField(DocumentModel.INFO[0], "");
		return document;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String objId = client.getObjId();
		String theme = client.getObjectTheme();
		if (objId == null || theme == null) {
			return;
		}
		try {
			if (e.getSource() == addButton) {
				/* Choose a file and store it as document. */
				JFileChooser chooser = new JFileChooser();
				if (chooser.showOpenDialog(getComponent()) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				Document document = createDocument(theme, objId, chooser.getSelectedFile(), client.getDocumentList());
				client.addDocument(theme, objId, document);
				Message.print("EditDocumentStep", "Document added : " + chooser.getSelectedFile());
			} else if (e.getSource() == deleteButton) {
				DocumentItem item = (DocumentItem) documentModel.getSelectedItem();
				if (item == null) {
					return;
				}
				client.verwijderDocument(item.document);
				Message.print("EditDocumentStep", "Document removed : " + item);
			}
		} catch (Exception ex) {
			Message.printError("EditDocumentStep", ex, "Error while changing the documents.");
			MessageDialog.showErrorDialog(null, ex.getMessage(), getUserName());
		}
		refreshDocuments();
	}

	@Override
	public void processEvent(String id, Object object) {
		if ("activatedStep".equals(id)) {
			refreshDocuments();
		}
	}

	/**
	 * Documents are optional, so the step never blocks the wizard.
	 */
	@Override
	public boolean canProceed() {
		return true;
	}

	/* A document in the list, shown by description and file. */
	private static final class DocumentItem {
		private final Document document;

		DocumentItem(Document document) {
			this.document = document;
		}

		@Override
		public String toString() {
			Object description = document.getField(DocumentModel.DESCRIPTION[0]);
			Object file = document.getField(DocumentModel.FILEPOINTER[0]);
			return (description == null ? "" : description) + (file == null ? "" : " (" + new File(file.toString()).getName() + ")");
		}
	}
}

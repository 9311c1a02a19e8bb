/*
 * Drives photo-by-photo blurring from a side panel: it opens a project file, loads and sorts its
 * photos, and tells BlurTab which photo file to show, which photos were passed over and when the
 * box shape changed. The photos array and photoIndex are the shared state, and every navigation
 * path (buttons, key actions, the id field and Start) ends in showPhoto, which checks the index
 * and hands the photo's first image file to the tab. Key actions are registered with the 2D
 * viewport keyboard manager at construction but are consumed only while the extension's tab is
 * showing. The selected box type, box size and blur method are exposed through getters.
 */
package com.torvibex.app.ext.blur_registration;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

final class BlurSideBar implements ToolAction.ConsumerListener, ActionListener {
	private BlurExtension extension;
	private JLabel projectLabel;
	private JButton openProjectButton;
	private JButton startButton;
	private JTextField photoIdField;
	private JButton rewindButton;
	private JButton previousButton;
	private JButton nextButton;
	private JButton forwardButton;
	private JButton dropdownButton;
	private JButton blurButton;
	private JButton eraseButton;
	/**
	 * Holds either "Blur" or "Erase". It starts as "Blur" and is changed only by the two method
	 * buttons.
	 */
	private String blurMethod;
	private JRadioButton rectangleFreeRadio;
	private JRadioButton squareSmallRadio;
	private JRadioButton squareBigRadio;
	private JRadioButton rectangleSmallRadio;
	private JRadioButton rectangleBigRadio;
	private JPanel panel;
	/**
	 * Null until a project file has been opened, so getProjectName returns an empty string until
	 * then.
	 */
	private ServerProject project;
	/**
	 * Null until a project is opened, and then sorted by photo id. movePhoto, searchPhoto and
	 * Start all check for null before using it.
	 */
	private ObjectWrapper[] photos;
	/**
	 * Set by showPhoto as soon as an index passes its range check, even if that photo's file then
	 * turns out to be missing. It stays 0 until then.
	 */
	private int photoIndex;
	/**
	 * These are the key counterparts of the navigation and box-shape controls, and
	 * actionPerformed2 dispatches them by identity.
	 */
	private ToolAction previous5Action;
	private ToolAction previousAction;
	private ToolAction nextAction;
	private ToolAction next5Action;
	private ToolAction zoomOutAction;
	private ToolAction rectangleFreeAction;
	private ToolAction rectangleSmallAction;
	private ToolAction rectangleBigAction;
	private ToolAction squareSmallAction;
	private ToolAction squareBigAction;

	/**
	 * Builds the key actions first, then the panel. Each action's key binding comes from a
	 * configuration child such as MnemonicNext, falling back to the default given here (for
	 * example "pressed RIGHT" for next). The binding actually used is logged.
	 */
	BlurSideBar(BlurExtension extension) {
		this.extension = extension;
		this.previous5Action = ToolAction.create("Previous5", "", this);
		this.previousAction = ToolAction.create("Previous", "", this);
		this.nextAction = ToolAction.create("Next", "", this);
		this.next5Action = ToolAction.create("Next5", "", this);
		this.zoomOutAction = ToolAction.create("ZoomOut", "", this);
		this.rectangleFreeAction = ToolAction.create("RectangleFree", "", this);
		this.rectangleSmallAction = ToolAction.create("RectangleSmall", "", this);
		this.rectangleBigAction = ToolAction.create("RectangleBig", "", this);
		this.squareSmallAction = ToolAction.create("SquareSmall", "", this);
		this.squareBigAction = ToolAction.create("SquareBig", "", this);
		this.previous5Action.setMnemonic(extension.getConfiguration().getChildValue("MnemonicPrevious5", "pressed DOWN"));
		this.previousAction.setMnemonic(extension.getConfiguration().getChildValue("MnemonicPrevious", "pressed LEFT"));
		this.nextAction.setMnemonic(extension.getConfiguration().getChildValue("MnemonicNext", "pressed RIGHT"));
		this.next5Action.setMnemonic(extension.getConfiguration().getChildValue("MnemonicNext5", "pressed UP"));
		this.zoomOutAction.setMnemonic(extension.getConfiguration().getChildValue("MnemonicZoomOut", "pressed DELETE"));
		this.rectangleFreeAction.setMnemonic(extension.getConfiguration().getChildValue("MnemonicRectangleFree", "pressed INSERT"));
		this.rectangleSmallAction.setMnemonic(extension.getConfiguration().getChildValue("MnemonicRectangleSmall", "pressed END"));
		this.rectangleBigAction.setMnemonic(extension.getConfiguration().getChildValue("MnemonicRectangleBig", "pressed PAGE_DOWN"));
		this.squareSmallAction.setMnemonic(extension.getConfiguration().getChildValue("MnemonicSquareSmall", "pressed HOME"));
		this.squareBigAction.setMnemonic(extension.getConfiguration().getChildValue("MnemonicSquareBig", "pressed PAGE_UP"));
		Message.print("BlurSideBar", "Mnemonic 'previous5' is '" + this.previous5Action.getMnemonic() + "'");
		Message.print("BlurSideBar", "Mnemonic 'previous' is '" + this.previousAction.getMnemonic() + "'");
		Message.print("BlurSideBar", "Mnemonic 'next' is '" + this.nextAction.getMnemonic() + "'");
		Message.print("BlurSideBar", "Mnemonic 'next5' is '" + this.next5Action.getMnemonic() + "'");
		Message.print("BlurSideBar", "Mnemonic 'zoomOut' is '" + this.zoomOutAction.getMnemonic() + "'");
		Message.print("BlurSideBar", "Mnemonic 'RectangleFree' is '" + this.rectangleFreeAction.getMnemonic() + "'");
		Message.print("BlurSideBar", "Mnemonic 'RectangleSmall' is '" + this.rectangleSmallAction.getMnemonic() + "'");
		Message.print("BlurSideBar", "Mnemonic 'RectangleBig' is '" + this.rectangleBigAction.getMnemonic() + "'");
		Message.print("BlurSideBar", "Mnemonic 'SquareSmall' is '" + this.squareSmallAction.getMnemonic() + "'");
		Message.print("BlurSideBar", "Mnemonic 'SquareBig' is '" + this.squareBigAction.getMnemonic() + "'");
		// Registers every action with the desktop's 2D viewport keyboard manager. Whether a key is
		// consumed is decided later in actionPerformed2.
		KeyboardManager keyboardManager = extension.getDesktop().getViewportFunctionManager2D().getKeyboardManager();
		keyboardManager.addInFront(this.previous5Action);
		keyboardManager.addInFront(this.previousAction);
		keyboardManager.addInFront(this.nextAction);
		keyboardManager.addInFront(this.next5Action);
		keyboardManager.addInFront(this.zoomOutAction);
		keyboardManager.addInFront(this.rectangleFreeAction);
		keyboardManager.addInFront(this.rectangleSmallAction);
		keyboardManager.addInFront(this.rectangleBigAction);
		keyboardManager.addInFront(this.squareSmallAction);
		keyboardManager.addInFront(this.squareBigAction);
		// Panel rows from top to bottom: project label, Open Project, Start, photo id field,
		// navigation buttons, Blur/Erase buttons, then the five box radios.
		this.panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
		this.projectLabel = new JLabel(
				Settings.getLanguage("blur.registration.project", "Project") + ":");
		this.panel.add(this.projectLabel, VerticalLayout.place(5, true));
		this.openProjectButton = OrbitComponents.createButton(
				Settings.getLanguage("blur.registration.open.project", "Open Project"));
		this.openProjectButton.addActionListener(this);
		JPanel p1 = new JPanel(new HorizontalLayout());
		p1.setOpaque(false);
		p1.add(this.openProjectButton, HorizontalLayout.place(0));
		this.panel.add(p1, VerticalLayout.place(10, 0.5f));
		this.startButton = OrbitComponents
				.createButton(Settings.getLanguage("blur.registration.start", "Start"));
		this.startButton.addActionListener(this);
		JPanel p2 = new JPanel(new HorizontalLayout());
		p2.setOpaque(false);
		p2.add(this.startButton, HorizontalLayout.place(0));
		this.panel.add(p2, VerticalLayout.place(10, 0.5f));
		this.photoIdField = OrbitComponents.createSearchTextField();
		this.photoIdField.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent keyEvent) {
			}

			@Override
			public void keyReleased(KeyEvent keyEvent) {
			}

			@Override
			public void keyPressed(KeyEvent keyEvent) {
				if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
					BlurSideBar.this.searchPhoto();
				}
			}
		});
		this.panel.add(this.photoIdField, VerticalLayout.place(10, true));

		this.rewindButton = OrbitComponents
				.createButton(OrbitComponents.ButtonStyle.Image,
						Resources.getImageIcon("wiz_rewind.png"), null);
		this.rewindButton.addActionListener(this);
		this.previousButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image,
						Resources.getImageIcon("wiz_previous.png"), null);
		this.previousButton.addActionListener(this);
		this.nextButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image,
						Resources.getImageIcon("wiz_next.png"), null);
		this.nextButton.addActionListener(this);
		this.forwardButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image,
						Resources.getImageIcon("wiz_forward.png"), null);
		this.forwardButton.addActionListener(this);
		this.dropdownButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image,
						Resources.getImageIcon("source_list_white_down_arrow.png"), null);
		this.dropdownButton.addActionListener(this);
		JPanel p3 = new JPanel(new HorizontalLayout());
		p3.setOpaque(false);
		p3.add(this.rewindButton, HorizontalLayout.place(0));
		p3.add(this.previousButton, HorizontalLayout.place(12));
		// The dropdown button sits between previous and next, but it zooms the tab out instead of
		// navigating.
		p3.add(this.dropdownButton, HorizontalLayout.place(12));
		p3.add(this.nextButton, HorizontalLayout.place(12));
		p3.add(this.forwardButton, HorizontalLayout.place(12));
		this.panel.add(p3, VerticalLayout.place(10, 0.5f));

		this.blurMethod = "Blur";
		this.blurButton = OrbitComponents
				.createButton(Settings.getLanguage("blur.registration.type.blur", "Blur"));
		this.blurButton.addActionListener(this);
		this.eraseButton = OrbitComponents
				.createButton(Settings.getLanguage("blur.registration.type.erase", "Erase"));
		this.eraseButton.addActionListener(this);
		JPanel p4 = new JPanel(new HorizontalLayout());
		p4.setOpaque(false);
		p4.add(this.blurButton, HorizontalLayout.place(0));
		p4.add(this.eraseButton, HorizontalLayout.place(10));
		this.panel.add(p4, VerticalLayout.place(10, 0.5f));

		this.rectangleFreeRadio = OrbitComponents
				.createRadioButton(Settings.getLanguage("blur.registration.mode.rectangle.free", "Rectangle Free"));
		this.squareSmallRadio = OrbitComponents
				.createRadioButton(Settings.getLanguage("blur.registration.mode.square.small", "Square Small"));
		this.squareBigRadio = OrbitComponents
				.createRadioButton(Settings.getLanguage("blur.registration.mode.square.big", "Square Big"));
		this.rectangleSmallRadio = OrbitComponents
				.createRadioButton(Settings.getLanguage("blur.registration.mode.rectangle.small", "Rectangle Small"));
		this.rectangleBigRadio = OrbitComponents
				.createRadioButton(Settings.getLanguage("blur.registration.mode.rectangle.big", "Rectangle Big"));
		// Groups the five radios so that selecting one clears the others. Rectangle Small is the
		// initial choice, so getBoxType starts at 101 and getBoxSize at 201.
		Components.createButtonGroup(new JRadioButton[]{this.rectangleFreeRadio, this.squareSmallRadio, this.squareBigRadio, this.rectangleSmallRadio, this.rectangleBigRadio});
		this.rectangleSmallRadio.setSelected(true);
		this.rectangleFreeRadio.addActionListener(this);
		this.squareSmallRadio.addActionListener(this);
		this.squareBigRadio.addActionListener(this);
		this.rectangleSmallRadio.addActionListener(this);
		this.rectangleBigRadio.addActionListener(this);
		// The radios are added in a different order from the one they were created in, with
		// Rectangle Free last.
		this.panel.add(Components.addLeftBorder(this.squareSmallRadio, 5), VerticalLayout.place(10, true));
		this.panel.add(Components.addLeftBorder(this.squareBigRadio, 5), VerticalLayout.place(3, true));
		this.panel.add(Components.addLeftBorder(this.rectangleSmallRadio, 5), VerticalLayout.place(3, true));
		this.panel.add(Components.addLeftBorder(this.rectangleBigRadio, 5), VerticalLayout.place(3, true));
		this.panel.add(Components.addLeftBorder(this.rectangleFreeRadio, 5), VerticalLayout.place(3, true));
	}

	final JPanel getPanel() {
		return this.panel;
	}

	final String getProjectName() {
		if (this.project == null) {
			return "";
		}
		return this.project.getDeclaration().getName();
	}

	/**
	 * An index out of range (including 0 on an empty project) is logged and ignored. Otherwise
	 * photoIndex is updated first, and the photo's first image file must exist on disk before the
	 * tab shows it. A missing name or file is logged and the tab is not called. Any exception is
	 * logged rather than thrown.
	 */
	private void showPhoto(int photo) {
		try {
			if ((photo < 0) || (photo >= this.photos.length)) {
				Message.printError("BlurSideBar", "Invalid photo index " + photo);
				return;
			}
			this.photoIndex = photo;
			String[] fileNames = this.project.getProject().getType().getPhotoImageFileNames(this.photos[photo]);
			if ((fileNames == null) || (fileNames.length == 0)) {
				Message.printError("BlurSideBar", "No filename for photo index " + photo);
				return;
			}
			String fileName = fileNames[0];
			if (!(new File(fileName)).exists()) {
				Message.printError("BlurSideBar", "Photo file '" + fileName + "' not found");
				return;
			}
			Message.print("BlurSideBar", "Showing photo file '" + fileName + "'");
			this.extension.getTab().showPhotoFile(fileName);
		} catch (Exception e) {
			Message.printError("BlurSideBar", e, "Error while going to photo");
		}
	}

	/**
	 * Returns the photo's first image file name, or null when there is none or the lookup fails.
	 * Callers hand the result to the tab's skipPhoto and isBlurred without checking it.
	 */
	private String getPhotoFileName(ObjectWrapper photo) {
		try {
			String[] fileNames = this.project.getProject().getType().getPhotoImageFileNames(photo);
			if ((fileNames == null) || (fileNames.length == 0)) {
				return null;
			}
			return fileNames[0];
		} catch (Exception e) {
			Message.printError("BlurSideBar", e, "Error while getting filename of photo " + photo);
			return null;
		}
	}

	/**
	 * Returns an empty string on failure. A failed lookup then never matches a search, because
	 * empty search text returns before matching.
	 */
	private String getPhotoId2(ObjectWrapper photo) {
		try {
			return this.project.getProject().getPhotoId(photo);
		} catch (Exception e) {
			Message.printError("BlurSideBar", e, "Error while getting id of photo " + photo);
			return "";
		}
	}

	/**
	 * Returns an empty string when no project is loaded or photoIndex is out of range.
	 */
	final String getCurrentPhotoId() {
		if (this.photos == null) {
			return "";
		}
		if ((this.photoIndex >= 0) && (this.photoIndex < this.photos.length)) {
			return getPhotoId2(this.photos[this.photoIndex]);
		}
		return "";
	}

	final int getPhotoIndex() {
		return this.photoIndex;
	}

	/**
	 * Returns 0 before any project is opened.
	 */
	final int getPhotoCount() {
		if (this.photos == null) {
			return 0;
		}
		return this.photos.length;
	}

	/**
	 * Searches using the trimmed text of the id field. Empty text does nothing.
	 */
	final void searchPhoto() {
		if (this.photos == null) {
			Message.printWarning("BlurSideBar", "No photos");
			return;
		}
		String str = this.photoIdField.getText().trim();
		Message.print("BlurSideBar", "Searching for photo id '" + str + "'");
		if (str.length() == 0) {
			return;
		}
		// "#n" selects the n-th photo (1-based) instead of searching by id
		if (str.startsWith("#")) {
			// Numbers.getInteger is given 0 as its default, and any seq of 0 or less, or above the
			// photo count, is rejected. For example, with 10 photos "#3" shows index 2 and "#11"
			// is only logged.
			int seq = Numbers.getInteger(str.substring(1), 0);
			Message.print("BlurSideBar", "Search for sequence " + seq);
			if (seq <= 0) {
				Message.print("BlurSideBar", "Invalid photo sequence " + seq);
				return;
			}
			if (seq > this.photos.length) {
				Message.print("BlurSideBar", "Invalid photo sequence " + seq);
				return;
			}
			showPhoto(seq - 1);
			return;
		}
		CursorManager.setBusyCursor();
		// Otherwise the first photo in sorted order whose id contains the text as a substring is
		// shown. For example, "12" picks A120 over B012 if A120 comes first. The busy cursor is
		// cleared on both the found and not-found paths, and no match opens a warning dialog.
		for (int index = 0; index < this.photos.length; index++) {
			String id = getPhotoId2(this.photos[index]);
			if (id.contains(str)) {
				showPhoto(index);
				CursorManager.clearBusyCursor();
				return;
			}
		}
		CursorManager.clearBusyCursor();
		MessageDialog.showWarningDialog(null,
				Settings.getLanguage("blur.registration.photoid.not.found", "The photo has not been found."), null);
	}

	/**
	 * Moves by a signed step, clamped to the ends of the list. The tab is told to leave the
	 * current photo before clamping, even when the clamped step is 0 and nothing moves. Example
	 * with 10 photos at index 7: a step of +5 is cut to +2 (maximum 10-1-7), index 8 goes to
	 * skipPhoto and index 9 is shown. At index 2, a step of -5 becomes -2, index 1 is skipped and
	 * index 0 is shown.
	 */
	private void movePhoto(int movement) {
		if (this.photos == null) {
			return;
		}
		this.extension.getTab().leaveCurrentPhoto();
		if (movement > 0) {
			int maximum = this.photos.length - 1 - this.photoIndex;
			if (movement > maximum) {
				movement = maximum;
			}
		} else if (movement < 0) {
			int minimum = -this.photoIndex;
			if (movement < minimum) {
				movement = minimum;
			}
		}
		if (movement == 0) {
			return;
		}
		// the photos passed over between the current and the target photo are handed to the tab
		if (movement > 0) {
			// Both loops cover only the indices strictly between the current photo and the target,
			// so a step of 1 or -1 skips nothing.
			for (int m = 1; m < movement; m++) {
				this.extension.getTab().skipPhoto(getPhotoFileName(this.photos[(this.photoIndex + m)]));
			}
			showPhoto(this.photoIndex + movement);
		} else if (movement < 0) {
			for (int m = -1; m > movement; m--) {
				this.extension.getTab().skipPhoto(getPhotoFileName(this.photos[(this.photoIndex + m)]));
			}
			showPhoto(this.photoIndex + movement);
		}
	}

	/**
	 * These step wrappers serve the rewind, previous, next and forward buttons. Key actions call
	 * movePhoto directly with the same steps.
	 */
	private void moveBack5() {
		movePhoto(-5);
	}

	private void moveBack1() {
		movePhoto(-1);
	}

	private void moveForward1() {
		movePhoto(1);
	}

	private void moveForward5() {
		movePhoto(5);
	}

	/**
	 * Tells the tab to update its box after the selected shape or size changes.
	 */
	private void onBoxChanged() {
		Message.print("BlurSideBar", "Selected new box shape or size");
		this.extension.getTab().updateBox();
	}

	/**
	 * One handler serves every button and radio, dispatched by comparing the event source. The
	 * checks are separate ifs, but each event has a single source, so at most one branch runs.
	 */
	@Override
	public final void actionPerformed(ActionEvent actionEvent) {
		// Start scans from index 0 and shows the first photo not treated as blurred. If no such
		// photo is found, a warning dialog appears instead.
		if (actionEvent.getSource() == this.startButton) {
			if (this.photos == null) {
				Message.printWarning("BlurSideBar", "No photos");
			} else {
				CursorManager.setBusyCursor();
				boolean foundUnblurred = false;
				for (int index = 0; index < this.photos.length; index++) {
					boolean isBlurred;
					if (this.photos == null) {
						isBlurred = false;
					} else if ((this.photoIndex >= 0) && (this.photoIndex < this.photos.length)) {
						String fileName = getPhotoFileName(this.photos[index]);
						isBlurred = this.extension.getTab().isBlurred(fileName);
					} else {
						isBlurred = false;
					}
					if (!isBlurred) {
						foundUnblurred = true;
						showPhoto(index);
						break;
					}
				}
				CursorManager.clearBusyCursor();
				if (!foundUnblurred) {
					MessageDialog.showWarningDialog(null,
							Settings.getLanguage("blur.registration.all.blurred", "All photos have been blurred."), null);
				}
			}
		}
		// Only files ending in .omr are accepted. The project id is the name of the file's parent
		// directory, so /data/p7/x.omr gives p7. The label and tab are updated before loading, and
		// if loading throws, the catch logs the error and clears the busy cursor.
		if (actionEvent.getSource() == this.openProjectButton) {
			try {
				String filename = FileSelection.selectReadFile(
						Settings.getLanguage("blur.registration.add", "Add"), null, null, null);
				if (filename != null) {
					Message.print("BlurSideBar", "Selected file '" + filename + "'");
					if (!filename.endsWith(".omr")) {
						Message.print("BlurSideBar", "Invalid filename");
					} else {
						String projectId = new File(filename).getParentFile().getName();
						Message.print("BlurSideBar", "Opening Mapping Resource '" + projectId + "'");
						CursorManager.setBusyCursor();
						this.projectLabel.setText(
								Settings.getLanguage("blur.registration.project", "Project") + ": " + projectId);
						this.extension.showTab();
						Properties properties = new Properties();
						properties.setProperty("ProjectFile", filename);
						Message.print("BlurSideBar", "Loading project");
						this.project = new ServerProject(new ProjectDeclaration(projectId, properties), null, null);
						Message.print("BlurSideBar", "Loading photos");
						// Photos come from the "Panorama" data set and are sorted by photo id
						// before the first one is shown. With zero photos, showPhoto(0) only logs
						// an invalid index.
						this.photos = Project.getPhotosFromDataSet(this.project.getProject().getDataSet("Panorama"), null, null);
						this.project.getProject().sortByPhotoId(this.photos);
						Message.print("BlurSideBar", "Found " + this.photos.length + " photos");
						showPhoto(0);
						CursorManager.clearBusyCursor();
					}
				}
			} catch (Exception e) {
				Message.printError("BlurSideBar", e, "Error while opening project");
				CursorManager.clearBusyCursor();
			}
		}
		if (actionEvent.getSource() == this.rewindButton) {
			moveBack5();
		}
		if (actionEvent.getSource() == this.previousButton) {
			moveBack1();
		}
		if (actionEvent.getSource() == this.nextButton) {
			moveForward1();
		}
		if (actionEvent.getSource() == this.forwardButton) {
			moveForward5();
		}
		if (actionEvent.getSource() == this.dropdownButton) {
			this.extension.getTab().zoomOut();
		}
		if (actionEvent.getSource() == this.blurButton) {
			this.blurMethod = "Blur";
			Message.print("BlurSideBar", "New blur method '" + this.blurMethod + "'");
		}
		if (actionEvent.getSource() == this.eraseButton) {
			this.blurMethod = "Erase";
			Message.print("BlurSideBar", "New blur method '" + this.blurMethod + "'");
		}
		// Each box radio just notifies the tab. The new type and size are read from the radios on
		// demand.
		if (actionEvent.getSource() == this.rectangleFreeRadio) {
			onBoxChanged();
		}
		if (actionEvent.getSource() == this.rectangleSmallRadio) {
			onBoxChanged();
		}
		if (actionEvent.getSource() == this.rectangleBigRadio) {
			onBoxChanged();
		}
		if (actionEvent.getSource() == this.squareSmallRadio) {
			onBoxChanged();
		}
		if (actionEvent.getSource() == this.squareBigRadio) {
			onBoxChanged();
		}
	}

	/**
	 * This is the keyboard entry point, and it ignores the consumed flag returned by
	 * actionPerformed2.
	 */
	@Override
	public final void actionPerformed(ToolAction action) {
		actionPerformed2(action);
	}

	/**
	 * Consumes key actions only while the tab is showing, returning true. Otherwise it logs and
	 * returns false, leaving the key unconsumed. Box-shape keys select the matching radio and then
	 * notify the tab themselves, because setSelected on a radio does not fire its ActionListener.
	 */
	@Override
	public final boolean actionPerformed2(ToolAction action) {
		if (this.extension.isTabShowing()) {
			Message.print("BlurSideBar", "Consuming keyboard event");
			if (action == this.previous5Action) {
				movePhoto(-5);
			}
			if (action == this.previousAction) {
				movePhoto(-1);
			}
			if (action == this.nextAction) {
				movePhoto(1);
			}
			if (action == this.next5Action) {
				movePhoto(5);
			}
			if (action == this.zoomOutAction) {
				this.extension.getTab().zoomOut();
			}
			if (action == this.rectangleFreeAction) {
				this.rectangleFreeRadio.setSelected(true);
				onBoxChanged();
			}
			if (action == this.rectangleSmallAction) {
				this.rectangleSmallRadio.setSelected(true);
				onBoxChanged();
			}
			if (action == this.rectangleBigAction) {
				this.rectangleBigRadio.setSelected(true);
				onBoxChanged();
			}
			if (action == this.squareSmallAction) {
				this.squareSmallRadio.setSelected(true);
				onBoxChanged();
			}
			if (action == this.squareBigAction) {
				this.squareBigRadio.setSelected(true);
				onBoxChanged();
			}
			return true;
		}
		Message.print("BlurSideBar", "Rejecting keyboard event");
		return false;
	}

	/**
	 * Maps the selected radio to a box type: 101 for the three rectangle choices and 102 for both
	 * squares. With none selected, it falls back to the first entry of BlurBoxTypes.types.
	 */
	final int getBoxType() {
		if (this.rectangleFreeRadio.isSelected()) {
			return 101;
		}
		if (this.squareSmallRadio.isSelected()) {
			return 102;
		}
		if (this.squareBigRadio.isSelected()) {
			return 102;
		}
		if (this.rectangleSmallRadio.isSelected()) {
			return 101;
		}
		if (this.rectangleBigRadio.isSelected()) {
			return 101;
		}
		return BlurBoxTypes.types[0];
	}

	/**
	 * Maps the selected radio to a box size: 201 for the small choices, 202 for the big ones and
	 * 203 for Rectangle Free. With none selected, the fallback is the first entry of
	 * BlurBoxTypes.sizes.
	 */
	final int getBoxSize() {
		if (this.rectangleFreeRadio.isSelected()) {
			return 203;
		}
		if (this.squareSmallRadio.isSelected()) {
			return 201;
		}
		if (this.squareBigRadio.isSelected()) {
			return 202;
		}
		if (this.rectangleSmallRadio.isSelected()) {
			return 201;
		}
		if (this.rectangleBigRadio.isSelected()) {
			return 202;
		}
		return BlurBoxTypes.sizes[0];
	}

	/**
	 * Returns "Blur" or "Erase", whichever method button was pressed last.
	 */
	final String getBlurMethod() {
		return this.blurMethod;
	}
}

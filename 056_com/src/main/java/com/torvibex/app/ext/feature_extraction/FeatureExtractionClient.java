/*
 * Client-side extension that adds a "Registration" wizard to the workspace and runs it when the
 * workspace activates that wizard's name. createExtension stores the application and the
 * extension's identity. openExtension then caches the desktop's measure manager and declares the
 * wizard in the default wizard group. activateWizard resets that manager and starts the lazily
 * built RegistrationWizard. The call order matters: activateWizard dereferences measureManager,
 * which stays null until openExtension has run. While the wizard is shown, setWizardAssistantPanel
 * hands the attribute panel of a lazily built, editable object inspector to the workspace.
 */
package com.torvibex.app.ext.feature_extraction;

import com.torvibex.app.edl.util.UserLevel;
import com.torvibex.app.ext.feature_extraction.client.RegistrationWizard;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.objectinspector.attribute.AttributeComponent;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.tree.WizardDeclaration;
import com.torvibex.tool.wizard2.tree.WizardGroup;
import com.torvibex.toolx.license.LicenseRequest;

import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class FeatureExtractionClient extends AbstractExtension {
	public final static String MODULE_NAME = "feature_extraction";
	/**
	 * Internal wizard name. It is declared in openExtension, matched in activateWizard and
	 * returned by RegistrationWizard.getInternalName, so all three must carry the same value.
	 */
	public static String WIZARD_REGISTRATION = "feature_extraction_registration";

	private Application application;
	private String extensionName;
	private String extensionType;
	private UserLevel userLevel;
	private LicenseRequest licenseRequest;
	private ObjectInspector objectInspector;
	private RegistrationWizard registrationWizard;
	private MeasureManager measureManager;

	@Override
	public void createExtension(Application app, I_Service sv, String extensionName, String description,
			String extensionType, int userLevel, DataKey compare, Properties properties) throws Exception {
		application = app;
		this.extensionName = extensionName;
		this.extensionType = extensionType;
		this.userLevel = new UserLevel(userLevel);

		// The properties are added before openExtension reads the wizard name through
		// Settings.getLanguage. The program passes none.
		if (properties != null)
			Settings.addLanguage(properties);
	}

	@Override
	public void openExtension() throws Exception {
		Message.print("FeatureExtractionClient", "Open extension Feature Extraction");

		licenseRequest = new LicenseRequest("261", "Feature Extraction", null);

		Message.print("FeatureExtractionClient", "Get measure manager");
		// Cached here because activateWizard resets this manager each time the wizard starts.
		measureManager = getDesktop().getMeasureManager();

		WizardGroup defaultGroup = getWorkspace().getDefaultWizardGroup();
		// The label shown to users comes from the language settings and falls back to
		// "Registration" when the key is absent.
		defaultGroup.addProcedure(new WizardDeclaration(extensionName, defaultGroup, WIZARD_REGISTRATION,
				Settings.getLanguage("feature_extraction.wizard.registration.name", "Registration")));
	}

	@Override
	public void closeExtension() throws Exception {

	}

	@Override
	public void activateWizard(String name) {
		// A null name is ignored, and so is any name other than WIZARD_REGISTRATION.
		if (name == null)
			return;

		if (name.equals(WIZARD_REGISTRATION)) {
			measureManager.reset(false, -1);
			// The wizard is started before it is handed to the workspace, because start() builds
			// the panel that getComponent returns.
			getRegistrationWizard().start();
			getWorkspace().setWizard(getRegistrationWizard());
		}
	}

	@Override
	public String getExtensionName() {
		return extensionName;
	}

	@Override
	public String getExtensionType() {
		return extensionType;
	}

	@Override
	public void saveToWorkspace(String arg0, DataKey arg1) {

	}

	@Override
	public void loadFromWorkspace(String arg0, DataKey arg1) {

	}

	@Override
	public Object getComponent(String arg0) {
		// Returns null for every name.
		return null;
	}

	public Application getApplication() {
		return application;
	}

	public UIFDesktop getDesktop() {
		return getApplication().getDesktop();
	}

	public Workspace getWorkspace() {
		return getApplication().getWorkspace();
	}

	public ObjectInspector getObjectInspector() {
		// Built once over the desktop's selected-object list and reused on every later call.
		if (objectInspector == null) {
			objectInspector = new ObjectInspector(getDesktop().getSelectedObjectList(), getApplication());
			objectInspector.getOptions().setEditingAllowed(true);
		}
		return objectInspector;
	}

	public JComponent getAttributeComponent() {
		ObjectInspector inspector = getObjectInspector();
		if (inspector == null)
			return null;
		AttributeComponent attributeComponent = inspector.getObjectViewer().getAttributeComponent();
		JComponent comp = attributeComponent.getComponent();
		// The width and top inset are reapplied to the same component on each call. The result is
		// 250 px wide, with 57 px of empty space above.
		Components.setPreferredWidth(comp, 250);
		comp.setBorder(new EmptyBorder(57, 0, 0, 0));

		return comp;
	}

	public MeasureManager getMeasureManager() {
		return measureManager;
	}

	public RegistrationWizard getRegistrationWizard() {
		// Only one wizard exists per client; its start() rebuilds the steps on each activation.
		if (registrationWizard == null) {
			registrationWizard = new RegistrationWizard(this);
		}
		return registrationWizard;
	}

	public void repaintMaps() {
		// Renders both the 2D viewport and the 3D viewer.
		getDesktop().getViewportComponent2D().render(true);
		getDesktop().getViewerComponent3D().render(true);
	}

	public void setWizardAssistantPanel(boolean visible) {
		// True installs the inspector's attribute panel in the assistant area; false clears the
		// area by passing null.
		if (visible) {
			JComponent component = getAttributeComponent();
			if (component == null)
				return;
			getWorkspace().setWizardAssistantPanelFromExtensions(component);
		} else {
			getWorkspace().setWizardAssistantPanelFromExtensions(null);
		}
	}

}

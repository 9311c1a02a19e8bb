/*
 * Shows a read-only status panel for connect mode. Its text depends only on whether the request
 * was valid when the panel was built. A valid request shows a success message plus the license
 * type. An invalid one shows the shutdown notice and leaves the type label empty. Both listener
 * callbacks are empty, so the panel never updates later.
 */
package com.torvibex.toolx.license.ui;

import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseRequest;
import com.torvibex.toolx.license.engine.LicenseTypes;
import com.torvibex.toolx.license.engine.ProductStoreEntry;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel showing whether a valid entitlement was found and its license type.
 *
 */
public class LicensePanelConnect
    implements I_LicenseDisplayListener, I_LicenseEditorListener{
    private JLabel statusLabel;
    private JLabel licenseTypeLabel;
    private JPanel panel;

    /**
     * Creates a new LicensePanelConnect.
     */
    public LicensePanelConnect(LicenseRequest request)
        throws Exception{
        // Both labels start empty; licenseTypeLabel stays empty when the request is invalid.
        statusLabel = OrbitComponents.createLabel("");
        licenseTypeLabel = OrbitComponents.createLabel("");

        if (request.isValid()){
            String message = Settings.getLanguage(
                "license.editor.connect.ok",
                "A valid entitlement has been found to run this product."
            );
            statusLabel.setText(message);
            // Looked up only in the valid branch, where the request is expected to carry a
            // license.
            String messageType = LicenseTypes.getMessageLicenseType(request.getLicense().getLicenseType());
            licenseTypeLabel.setText(messageType);
        } else{
            String message = Settings.getLanguage(
                "license.editor.connect.shutdown",
                "A valid entitlement is required to run this product. No entitlement could be found, so the product will be shut down."
            );
            statusLabel.setText(message);
        }

        panel = OrbitComponents.createPanel(new VerticalLayout());
        panel.add(statusLabel,VerticalLayout.place(0,true,false));
        panel.add(licenseTypeLabel,VerticalLayout.place(5,true,false));
    }

    @Override
    public void productChanged(ProductStoreEntry entry){
    }

    @Override
    public void licenseSelectionChanged(I_LicenseDisplay display){
    }

    public JComponent getComponent(){
        return panel;
    }

    /**
     * Always returns an empty array, because this panel offers no way to mark licenses.
     */
    public License[] getMarkedLicenses(){
        ArrayList<License> licenses = new ArrayList<License>();
        return licenses.toArray(new License[0]);
    }
}

/*
 * Wizard step offering three import kinds, points, polylines and 3D boxes, as radio buttons, with
 * points preselected. The wizard reads the choice through importPoints, importPolygons and
 * importBoxes, each of which reports whether its own button is selected.
 */
package com.torvibex.app.torvibex.tool.geocode;

import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardStyle;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SelectTypeStep extends AbstractWizardStep {

    public static final String MODULE = "SelectTypeStep";

    private GeocodeWizard geocodeWizard;

    private JRadioButton pointsButton;
    private JRadioButton polylinesButton;
    private JRadioButton boxesButton;

    public SelectTypeStep(I_Wizard wizard) {
        super(wizard,
                Settings.getLanguage("uif.importgeocodewizard.selecttype.username", "Type"),
                Settings.getLanguage("uif.importgeocodewizard.selecttype.title", "Choose Import Type")
        );

        // The owning wizard must be a GeocodeWizard, or this cast throws.
        this.geocodeWizard = (GeocodeWizard) wizard;

        // Labels come from language settings under these keys, with the English text as the
        // fallback.
        pointsButton = OrbitComponents.createRadioButton(Settings.getLanguage("uif.importgeocodewizard.selecttype.radiobutton.point", "Points"));
        polylinesButton = OrbitComponents.createRadioButton(Settings.getLanguage("uif.importgeocodewizard.selecttype.radiobutton.polyline", "Polylines"));
        boxesButton = OrbitComponents.createRadioButton(Settings.getLanguage("uif.importgeocodewizard.selecttype.radiobutton.box", "3D Boxes"));

        // The group keeps at most one button selected, and because points is preselected, exactly
        // one of the three query methods returns true from the start.
        ButtonGroup bg = new ButtonGroup();
        bg.add(pointsButton);
        bg.add(polylinesButton);
        bg.add(boxesButton);

        pointsButton.setSelected(true);

        JPanel radioPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        radioPanel.add(pointsButton, VerticalLayout.place(0, 0.0F));
        radioPanel.add(polylinesButton, VerticalLayout.place(5, 0.0F));
        radioPanel.add(boxesButton, VerticalLayout.place(5, 0.0F));

        JPanel panel = super.generateBasicComponent();

        WizardStyle.text(panel, Settings.getLanguage("uif.importgeocodewizard.selecttype.description", "Choose Import Type"), 5);
        WizardStyle.component(panel, radioPanel);

        super.setComponent(panel);

    }

    @Override
    public void activatedStep() {
        super.activatedStep();
    }


    /**
     * Point is simple,
     *    each row had an XY(Z)
     */
    public boolean importPoints() {
        return pointsButton.isSelected();
    }

    /**
     * Polylines - multiple rows of XY(Z) joined into one line.
     */
    public boolean importPolygons() {
        return polylinesButton.isSelected();
    }

    /**
     * Boxes - each row holds two corners with XY(Z);
     *   the Z values are not assumed sequential.
     */
    public boolean importBoxes() {
        return boxesButton.isSelected();
    }


}

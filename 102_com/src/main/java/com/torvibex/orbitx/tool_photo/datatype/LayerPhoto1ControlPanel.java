package com.torvibex.orbitx.tool_photo.datatype;

import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Configuration panel for the LayerPhoto1.
 */
final class LayerPhoto1ControlPanel 
implements OColorButton.EditListener, ActionListener, ChangeListener {

   /** Parent frame to bind this dialog into */
   private JFrame frame;
   
   /** Rendering parameters being edited */
   private LayerPhoto1.RenderParameters renderParameters;


   /** Brightness slider */
   private JSlider slider;
   /** gamma value as text */
   private JLabel gammaLabel;

   /** Dialog to bind all this together */
   private JDialog dialog;

   /** Layer being edited. */
   private Layer layer;

   /** Used to notify the Viewer that the rendering parameters has been modified. */
   private LayerUseContext useContext;


   /** Constructs the panel. */
   LayerPhoto1ControlPanel (JFrame frame, LayerPhoto1.RenderParameters renderParameters) {

      this.frame = frame;
      this.renderParameters = renderParameters;

      slider = OrbitComponents.createSlider(OrbitComponents.SliderStyle.Hud, 0, 100);
      // Set before the listener is attached, so the initial value triggers no change notification.
      slider.getModel().setValue(50);
      slider.addChangeListener(this);
      Components.setPreferredWidth(slider, 100);
      gammaLabel = OrbitComponents.createLabel (OrbitComponents.LabelStyle.Hud, "1.0   ");
      // Uses false because useContext is still unset. setLayer must be called before the slider is
      // moved, since every slider change notifies useContext.
      updateGamma(false);

      // Create the inner panel (contains the sliding panel)
      JPanel innerPanel = new JPanel(new TableLayout(5) );
      innerPanel.setOpaque(false);
      
      innerPanel.add (OrbitComponents.createLabel (OrbitComponents.LabelStyle.Hud, Settings.getLanguage("ext.panorama.hud.moma.brightness", "Brightness")));
      innerPanel.add (new JLabel ("  "));  
      innerPanel.add (slider);
      innerPanel.add (new JLabel ("  "));  
      innerPanel.add (gammaLabel);

      // Create the main panel (contains only the inner panel to get a border only)
      JPanel mainPanel = OrbitComponents.createPanel(new VerticalLayout(3, 0.0F));
      mainPanel.setOpaque(false);
      mainPanel.setBorder(new EmptyBorder (5, 15, 5, 15) );
      mainPanel.add(innerPanel, VerticalLayout.place(0, true));

      // Create a dialog with the main panel in its content pane
      dialog = OrbitComponents.createDialog(OrbitComponents.DialogStyle.Hud, this.frame);
      dialog.setTitle (Settings.getLanguage("ext.panorama.hud.panorama", "Photo") );
      dialog.getContentPane().add(mainPanel);
      dialog.pack();
   }


   /** Displays the control panel. */
   final void show (boolean addColorChooserListener) {
      dialog.setVisible(true);
   }

   /** Sets the active layer being edited. */
   final void setLayer (Layer layer, LayerUseContext useContext) {
      this.layer = layer;
      this.useContext = useContext;
   }


   private void notifyLayerChanged () {
      // Asks the viewer to refresh so the new gamma is picked up by renderDisplayBuffer.
      useContext.changedLayer(layer);
   }

   private void updateGamma (boolean notifyChange) {
      // convert slider value into gamma value
      double sliderMax = 100;    // should be equal to max value of the slider
      // gamma = 10^(-(v - 50) / 100) for slider value v in 0..100. v = 50 gives 1 (no correction),
      // v = 0 gives about 3.16, and v = 100 gives about 0.32. sliderMax must match the 100 passed
      // to createSlider.
      double gamma = Math.exp(-((double)slider.getModel().getValue()-sliderMax/2)/sliderMax*Math.log(10));
      // The label shows 1/gamma, so moving the slider right shows a larger number. v = 100 shows
      // about 3.16.
      gammaLabel.setText (""+Numbers.doubleToString(1/gamma,2));
      renderParameters.setGammaCorrection((float)gamma);
      if (notifyChange) {
         // refresh the view
         notifyLayerChanged();
      }
   }


   // ChangeListener interface


   @Override
   public final void stateChanged (ChangeEvent event) {
      if (event.getSource()==slider) updateGamma(true);
   }


   //	 ActionListener interface


   @Override
   public final void actionPerformed (ActionEvent e) {
   }


   // Color chooser interface


   @Override
   public final void colorChanged (OColorButton sender, Color newColor) {
   }

}

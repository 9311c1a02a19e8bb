/*
 * Wizard step whose panel lists every other step of the wizard as an underlined, dotted label, and
 * jumps to a step when its enabled label is pressed. The list is rebuilt whenever refreshStep runs
 * or an "activatedStep" event arrives, so label enablement mirrors the step list at that moment.
 * Each label carries its step-list index, which mousePressed parses back and passes to
 * setStepIndex.
 */
package com.torvibex.tool.wizard2.container;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class TableOfContentStep extends AbstractWizardStep
  implements I_WizardStep2, MouseListener
{
  private I_Wizard wizard;
  private JPanel stepsPanel;

  public TableOfContentStep(I_Wizard paramI_Wizard)
  {
    this(paramI_Wizard, Settings.getLanguage("tool.wizard.table_of_content.name", "Content"), Settings.getLanguage("tool.wizard.table_of_content.description", "Table of Content"));
  }

  public TableOfContentStep(I_Wizard paramI_Wizard, String paramString1, String paramString2)
  {
    super(paramI_Wizard, paramString1, paramString2);
    this.wizard = paramI_Wizard;

    this.stepsPanel = WizardStyle.stepPanel();

    // Indents the list 10 pixels from the left.
    this.stepsPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

    JPanel localJPanel = super.generateBasicComponent();

    WizardStyle.component(localJPanel, this.stepsPanel, VerticalLayout.place(5, true, true));

    super.setComponent(localJPanel);
  }

  public final void refreshStep()
  {
    updateEnabled();
  }

  private static ImageIcon loadIcon(String paramString)
  {
    Image localImage = Resources.getImage(paramString);
    return new ImageIcon(localImage);
  }

  private void updateEnabled()
  {
    // Clears the old rows so repeated rebuilds do not duplicate labels.
    this.stepsPanel.removeAll();

    WizardStepList localWizardStepList = this.wizard.getStepList();

    for (int i = 0; i < localWizardStepList.size(); i++)
    {
      I_WizardStep localI_WizardStep;
      // The step skips itself, but i still counts every step, so each label's index matches the
      // step-list position directly.
      if ((localI_WizardStep = localWizardStepList.get(i)) != this)
      {
        JLabel localIconLabel = OrbitComponents.createLabel(loadIcon("ogx_dot8_grey.png"), 0);

        JLabel localJLabel = OrbitComponents.createUnderlinedLabel(localI_WizardStep.getDescription(), false);
        // A disabled label is ignored when pressed, so disabled steps cannot be reached from here.
        localJLabel.setEnabled(localI_WizardStep.isEnabled());
        // the step index is stored as the label name and read back in mousePressed
        localJLabel.setName("" + i);

        localJLabel.addMouseListener(this);

        JPanel localJPanel = OrbitComponents.createPanel(new HorizontalLayout());

        localJPanel.add(localIconLabel, HorizontalLayout.place(0));
        localJPanel.add(localJLabel, HorizontalLayout.place(0));

        this.stepsPanel.add(localJPanel, VerticalLayout.place(2));
      }
    }
    this.stepsPanel.revalidate();
    this.stepsPanel.repaint();
  }

  @Override
  public final boolean canProceed()
  {
    // NavigationComponent always lets Next leave this step.
    return true;
  }

  @Override
  public final void processEvent(String paramString, Object paramObject)
  {
    // Rebuilds on activation so enabled states are current when the list is shown.
    if (paramString.equals("activatedStep"))
      updateEnabled();
  }

  @Override
  public final void mouseClicked(MouseEvent paramMouseEvent)
  {
  }

  @Override
  public final void mouseEntered(MouseEvent paramMouseEvent)
  {
  }

  @Override
  public final void mouseExited(MouseEvent paramMouseEvent)
  {
  }

  @Override
  public final void mousePressed(MouseEvent paramMouseEvent)
  {
    Object localObject;
    // Only the step labels get this listener, so other sources are ignored.
    if ((localObject = paramMouseEvent.getSource()) instanceof JLabel)
    {
      JLabel localJLabel;
      if (!(localJLabel = (JLabel)localObject).isEnabled()) return;

      int i;
      // A negative index is rejected, so only a non-negative value reaches setStepIndex.
      if ((i = Numbers.getInteger(localJLabel.getName(), -1)) < 0) return;

      this.wizard.getStepList().setStepIndex(i);
    }
  }

  @Override
  public final void mouseReleased(MouseEvent paramMouseEvent)
  {
  }
}

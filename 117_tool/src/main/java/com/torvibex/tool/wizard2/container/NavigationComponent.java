/*
 * Builds the Swing panel that shows the current wizard step's component together with navigation,
 * cancel, finish and help controls, laid out in one of three styles chosen by the style argument.
 * Once built, it registers with the wizard's event manager. Step events then recompute which
 * navigation buttons are enabled and swap the content panel between the step's component and a
 * help component. Button actions go to the wizard (cancel, finish) or to its step list (jump to
 * the first step, previous, next). The help toggle's selection is the shared help-mode flag: while
 * it is selected, navigation is disabled and help is shown.
 */
package com.torvibex.tool.wizard2.container;

import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.border.RoundLineBorder;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardEventManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public final class NavigationComponent
  implements ToolAction.Listener, WizardEventManager.Listener
{
  public static Dimension SIZE_STANDARD = new Dimension(300, 25);
  /**
   * Compared against 1 (compact), 0 (normal) and 2 (title) when the panels are built; any other
   * value matches no branch, so no panel is built and getComponent returns null.
   */
  private int style;
  private I_Wizard wizard;
  private Color mainColor;
  private Color transparentColor;
  private Color borderColor;
  /**
   * Holds at most one child at a time, either the active step's component or a help component;
   * updateContent empties and refills it.
   */
  private JPanel contentPanel;
  private JPanel rootPanel;
  private ToolAction firstButton;
  private ToolAction previousButton;
  private ToolAction nextButton;
  private ToolAction helpAction;
  private ToolAction cancelAction;
  private ToolAction finishAction;
  /**
   * Its selected state drives both updateButtonStates and updateContent.
   */
  private JToggleButton helpToggle;
  /**
   * Both side panels are created only in title style and stay null in the other styles.
   */
  private JPanel buttonLeftPanel;
  private JPanel buttonRightPanel;
  public static final int STYLE_NORMAL = 0;
  public static final int STYLE_COMPACT = 1;
  public static final int STYLE_TITLE = 2;

  public NavigationComponent(I_Wizard paramI_Wizard)
  {
    // Style 0 is STYLE_NORMAL.
    this(0, paramI_Wizard);
  }

  public NavigationComponent(int paramInt, I_Wizard paramI_Wizard)
  {
    this.style = paramInt;
    this.wizard = paramI_Wizard;

    this.mainColor = OrbitColor.GRAY_6;
    this.transparentColor = new Color(0, 0, 0, 0);
    this.borderColor = OrbitColor.GRAY_4;

    this.firstButton = ToolActionFactory.create("", "tool.wizard.first", "First", "", this);
    this.previousButton = ToolActionFactory.create("", "tool.wizard.previous", "Previous", "", this);
    this.nextButton = ToolActionFactory.create("", "tool.wizard.next", "Next", "", this);
    this.finishAction = ToolActionFactory.create("", "tool.wizard.finish", "Finish", "", this);
    this.cancelAction = ToolActionFactory.create("", "tool.wizard.cancel", "Cancel", "", this);
    this.helpAction = ToolActionFactory.create("", "tool.wizard.help", "Help", "", this);
    
    // A button shows its action's label where the action has no image.
    // Every action starts disabled. Navigation is enabled later by updateButtonStates, while
    // cancel and finish are enabled only through canCancel and canFinish.
    this.firstButton.setEnabled(false);
    this.previousButton.setEnabled(false);
    this.nextButton.setEnabled(false);
    this.finishAction.setEnabled(false);
    this.cancelAction.setEnabled(false);
    this.helpAction.setEnabled(false);

    // Creates the single toggle shared by all styles; the help branch of actionPerformed rereads
    // its selection.
    this.helpToggle = this.helpAction.createToggleButton(false, true, false, true);

    this.contentPanel = OrbitComponents.createPanel(new BorderLayout());
    this.contentPanel.setOpaque(true);
    this.contentPanel.setBackground(this.mainColor);
    // The size is the largest preferred size over all step components, so switching steps does not
    // resize the panel.
    this.contentPanel.setPreferredSize(computePreferredSize());
    // Gives the panel its size before any layout pass.
    this.contentPanel.setSize(this.contentPanel.getPreferredSize());
    JPanel localJPanel;
    // Compact style puts a TableLayout button grid to the west of the content.
    if (this.style == 1)
    {
      localJPanel = OrbitComponents.createPanel(new TableLayout(2, new Insets(3, 3, 3, 3), 5, 5));

      // Both branches add the same buttons, so navigation appears whenever there is a table of
      // contents, and otherwise only when the wizard has more than one step.
      if (this.wizard.hasTableOfContent())
      {
        localJPanel.add(this.previousButton.createButton(this.previousButton.getIcon() == null, true, true));
        localJPanel.add(this.nextButton.createButton(this.nextButton.getIcon() == null, true, true));
        localJPanel.add(this.firstButton.createButton(this.firstButton.getIcon() == null, true, true));
      }
      else if (!this.wizard.isSingleStep())
      {
        localJPanel.add(this.previousButton.createButton(this.previousButton.getIcon() == null, true, true));
        localJPanel.add(this.nextButton.createButton(this.nextButton.getIcon() == null, true, true));
        localJPanel.add(this.firstButton.createButton(this.firstButton.getIcon() == null, true, true));
      }

      localJPanel.add(this.cancelAction.createButton(this.cancelAction.getIcon() == null, true, true));
      localJPanel.add(this.finishAction.createButton(this.finishAction.getIcon() == null, true, true));

      this.helpToggle.setEnabled(this.wizard.getHelpComponent() != null);
      // The toggle is added only when a wizard-level help component exists at build time.
      if (this.wizard.getHelpComponent() != null) localJPanel.add(this.helpToggle);

      this.rootPanel = OrbitComponents.createPanel(new BorderLayout());
      this.rootPanel.add(this.contentPanel, "Center");
      this.rootPanel.add(localJPanel, "West");
    }
    else if (this.style == 0)
    {
      // Normal style puts a centred row of buttons below the content, in cancel, navigation,
      // finish and help order.
      localJPanel = OrbitComponents.createPanel(new HorizontalLayout(8, 0.5F));

      localJPanel.add(this.cancelAction.createButton(OrbitComponents.ButtonStyle.Image, this.cancelAction.getIcon() == null, true, true));
      JPanel localJPanel2;
      if (this.wizard.hasTableOfContent())
      {
        localJPanel.add(this.firstButton.createButton(OrbitComponents.ButtonStyle.Image, this.firstButton.getIcon() == null, true, true));
        localJPanel.add(this.previousButton.createButton(OrbitComponents.ButtonStyle.Image, this.previousButton.getIcon() == null, true, true));
        localJPanel.add(this.nextButton.createButton(OrbitComponents.ButtonStyle.Image, this.nextButton.getIcon() == null, true, true));
      }
      else if (!this.wizard.isSingleStep())
      {
        localJPanel.add(this.firstButton.createButton(OrbitComponents.ButtonStyle.Image, this.firstButton.getIcon() == null, true, true));
        localJPanel.add(this.previousButton.createButton(OrbitComponents.ButtonStyle.Image, this.previousButton.getIcon() == null, true, true));
        localJPanel.add(this.nextButton.createButton(OrbitComponents.ButtonStyle.Image, this.nextButton.getIcon() == null, true, true));
      }
      localJPanel.add(this.finishAction.createButton(OrbitComponents.ButtonStyle.Image, this.finishAction.getIcon() == null, true, true));

      this.helpToggle.setEnabled(this.wizard.getHelpComponent() != null);
      if (this.wizard.getHelpComponent() != null)
        localJPanel.add(this.helpToggle);

      // This wrapper draws its own rounded border in borderColor around the button row, inside the
      // root panel's outer border.
      localJPanel2 = OrbitComponents.createPanel(new VerticalLayout(0, 0.5F));

      localJPanel2.setBorder(new RoundLineBorder(OrbitComponents.DefaultRounding, this.borderColor, this.mainColor));

      localJPanel2.add(localJPanel);

      this.rootPanel = OrbitComponents.createPanel(new BorderLayout());
      this.rootPanel.add(this.contentPanel, "Center");
      this.rootPanel.add(localJPanel2, "South");

      this.rootPanel.setBorder(new RoundLineBorder(OrbitComponents.DefaultRounding, this.mainColor, this.transparentColor));
    }
    else if (this.style == 2)
    {
      // Title style puts navigation in buttonLeftPanel and cancel, finish and help in
      // buttonRightPanel. Neither panel is added to rootPanel here; callers place them through the
      // getters.
      this.buttonLeftPanel = OrbitComponents.createPanel(new HorizontalLayout(5, 0.5F));

      if (this.wizard.hasTableOfContent())
      {
        this.buttonLeftPanel.add(this.firstButton.createButton(OrbitComponents.ButtonStyle.Image, this.firstButton.getIcon() == null, true, true));
        this.buttonLeftPanel.add(this.previousButton.createButton(OrbitComponents.ButtonStyle.Image, this.previousButton.getIcon() == null, true, true));
        this.buttonLeftPanel.add(this.nextButton.createButton(OrbitComponents.ButtonStyle.Image, this.nextButton.getIcon() == null, true, true));
      }
      else if (!this.wizard.isSingleStep())
      {
        // Without a table of contents, title style has no First button.
        this.buttonLeftPanel.add(this.previousButton.createButton(OrbitComponents.ButtonStyle.Image, this.previousButton.getIcon() == null, true, true));
        this.buttonLeftPanel.add(this.nextButton.createButton(OrbitComponents.ButtonStyle.Image, this.nextButton.getIcon() == null, true, true));
      }
      this.buttonRightPanel = OrbitComponents.createPanel(new HorizontalLayout(5, 0.5F));

      this.helpToggle.setEnabled(this.wizard.getHelpComponent() != null);

      this.rootPanel = OrbitComponents.createPanel(new BorderLayout());
      this.rootPanel.add(this.contentPanel, "Center");

      this.rootPanel.setBorder(new RoundLineBorder(OrbitComponents.DefaultRounding, this.mainColor, this.transparentColor));
    }

    // Cancel and finish start disabled, so in title style the right panel holds at most the help
    // toggle after this call.
    updateTitleButtons();

    // Registration comes last because the listener methods use helpToggle, contentPanel and
    // rootPanel, which must already exist.
    this.wizard.getEventManager().addListener(this);
  }

  /**
   * The result is never smaller than 160x100; steps with no component or no preferred size are
   * skipped. For example, steps of 200x80 and 150x120 give 200x120.
   */
  private Dimension computePreferredSize()
  {
    int i = 160;
    int j = 100;
    for (int k = 0; k < this.wizard.getStepList().size(); k++)
    {
      JComponent localJComponent;
      Dimension localDimension;
      if ((localJComponent = this.wizard.getStepList().get(k).getComponent()) != null
          && (localDimension = localJComponent.getPreferredSize()) != null)
      {
        i = Math.max(i, localDimension.width);
        j = Math.max(j, localDimension.height);
      }
    }
    return new Dimension(i, j);
  }

  /**
   * In title style only, rebuilds the right panel with fresh buttons, so cancel and finish appear
   * only while enabled instead of being greyed out. The order is finish, cancel, then help.
   */
  private void updateTitleButtons()
  {
    if (isTitleStyle())
    {
      this.buttonRightPanel.removeAll();
      if (this.finishAction.isEnabled()) this.buttonRightPanel.add(this.finishAction.createButton(OrbitComponents.ButtonStyle.Image, this.finishAction.getIcon() == null, true, true));
      if (this.cancelAction.isEnabled()) this.buttonRightPanel.add(this.cancelAction.createButton(OrbitComponents.ButtonStyle.Image, this.cancelAction.getIcon() == null, true, true));
      if (this.wizard.getHelpComponent() != null) this.buttonRightPanel.add(this.helpToggle);

      this.buttonRightPanel.revalidate();
      this.buttonRightPanel.repaint();
    }
  }

  public final boolean isCompactStyle()
  {
    if (this.style == 1) return true;

    return false;
  }

  public final boolean isTitleStyle()
  {
    if (this.style == 2) return true;

    return false;
  }

  public final ToolAction getHelpAction()
  {
    return this.helpAction;
  }

  public final ToolAction getCancelAction()
  {
    return this.cancelAction;
  }

  public final ToolAction getFirstButton()
  {
    return this.firstButton;
  }

  public final ToolAction getPreviousButton()
  {
    return this.previousButton;
  }

  public final ToolAction getNextButton()
  {
    return this.nextButton;
  }

  public final ToolAction getFinishAction()
  {
    return this.finishAction;
  }

  /**
   * Null unless the style is title.
   */
  public final JPanel getButtonLeftPanel()
  {
    return this.buttonLeftPanel;
  }

  public final JPanel getButtonRightPanel()
  {
    return this.buttonRightPanel;
  }

  public final JComponent getComponent()
  {
    return this.rootPanel;
  }

  /**
   * Checks the half-open range [from, to); an empty range returns false.
   */
  private boolean hasEnabledStep(int paramInt1, int paramInt2)
  {
    for (int i = paramInt1; i < paramInt2; i++)
    {
      if (this.wizard.getStepList().get(i).isEnabled()) return true;
    }
    return false;
  }

  /**
   * Help counts as available when either the wizard or the current step has a help component.
   */
  private void updateButtonStates()
  {
    boolean bool;
    bool = this.wizard.getHelpComponent() != null;
    int k;
    I_WizardStep localI_WizardStep;
    // The step index is used only when it is within the list bounds.
    if (((k = this.wizard.getStepList().getStepIndex()) >= 0) && (k < this.wizard.getStepList().size()))
    {
      localI_WizardStep = this.wizard.getStepList().get(k);
      if (localI_WizardStep.getHelpComponent() != null)
      {
        bool = true;
      }
    }
    this.helpToggle.setEnabled(bool);

    // Clears help mode when help is no longer available, so updateContent falls back to the step
    // component.
    if (!this.helpToggle.isEnabled()) this.helpToggle.setSelected(false);
    // In help mode all three navigation actions are disabled, and the method returns before
    // helpAction is updated.
    if (this.helpToggle.isSelected())
    {
      this.firstButton.setEnabled(false);
      this.previousButton.setEnabled(false);
      this.nextButton.setEnabled(false);
      return;
    }
    int i;
    // First is enabled only when away from index 0 and step 0 itself is enabled.
    if ((i = this.wizard.getStepList().getStepIndex()) == 0) this.firstButton.setEnabled(false);
    else this.firstButton.setEnabled(this.wizard.getStepList().get(0).isEnabled());

    boolean j;
    if (i == 0) this.previousButton.setEnabled(false);
    else
    {
      // Previous needs at least one enabled step before the current one; at index 3 with steps 0
      // to 2 disabled, it is disabled.
      j = hasEnabledStep(0, i);
      this.previousButton.setEnabled(j);
    }
    // Next needs an enabled step after the current one; with 5 steps at index 2, steps 3 and 4 are
    // checked, and at index 4 it is disabled.
    if (i == this.wizard.getStepList().size() - 1) this.nextButton.setEnabled(false);
    else
    {
      j = hasEnabledStep(i + 1, this.wizard.getStepList().size());
      this.nextButton.setEnabled(j);
    }

    this.helpAction.setEnabled(bool);
  }

  /**
   * In help mode, the step's own help wins over the wizard's help. If the chosen component is
   * null, the content panel is left empty, and an out-of-range index leaves the content unchanged.
   */
  private void updateContent()
  {
    int i;
    if (((i = this.wizard.getStepList().getStepIndex()) >= 0) && (i < this.wizard.getStepList().size()))
    {
      JComponent localJComponent1 = this.wizard.getStepList().get(i).getComponent();
      JComponent localJComponent2 = this.wizard.getStepList().get(i).getHelpComponent();

      JComponent localJComponent3;
      if (this.helpToggle.isSelected())
      {
        localJComponent3 = localJComponent2;
        if (localJComponent2 == null) localJComponent3 = this.wizard.getHelpComponent();
      }
      else
      {
        localJComponent3 = localJComponent1;
      }
      this.contentPanel.removeAll();
      if (localJComponent3 != null) this.contentPanel.add(localJComponent3, "Center");
      this.rootPanel.revalidate();
      this.contentPanel.revalidate();
      this.contentPanel.repaint();
    }
  }

  /**
   * A configuration change can alter both the buttons and the displayed component, so both are
   * refreshed.
   */
  @Override
  public final void changedStepConfiguration()
  {
    updateButtonStates();
    updateContent();
  }

  @Override
  public final void changedStepIndex()
  {
    updateButtonStates();
    updateContent();
  }

  /**
   * Only enabled flags changed, so the displayed component stays as it is.
   */
  @Override
  public final void changedStepStates()
  {
    updateButtonStates();
  }

  @Override
  public final void canFinish(boolean paramBoolean)
  {
    // Rebuilds the title-style right panel so the finish button appears or disappears with this
    // flag.
    this.finishAction.setEnabled(paramBoolean);
    updateTitleButtons();
  }

  @Override
  public final void canCancel(boolean paramBoolean)
  {
    this.cancelAction.setEnabled(paramBoolean);
    updateTitleButtons();
  }

  /**
   * Dispatches by identity against the six actions created in the constructor.
   */
  @Override
  public final void actionPerformed(ToolAction paramToolAction)
  {
    if (paramToolAction == this.cancelAction)
      this.wizard.cancel();
    else if (paramToolAction == this.finishAction)
      this.wizard.finish();
    else if (paramToolAction == this.firstButton)
      this.wizard.getStepList().setStepIndex(0);
    else if (paramToolAction == this.previousButton)
      this.wizard.getStepList().previousStep();
    else if (paramToolAction == this.nextButton)
    {
      // Steps implementing I_WizardStep2 may block advancing through canProceed; plain steps
      // always advance.
      int j = this.wizard.getStepList().getStepIndex();
      I_WizardStep localI_WizardStep1;
      I_WizardStep2 localI_WizardStep2;
      if (((localI_WizardStep1 = this.wizard.getStepList().get(j)) instanceof I_WizardStep2))
      {
        if ((localI_WizardStep2 = (I_WizardStep2)localI_WizardStep1).canProceed()) this.wizard.getStepList().nextStep();
      }
      else {
        this.wizard.getStepList().nextStep();
      }
    }
    else if (paramToolAction == this.helpAction)
    {
      // Help makes no step-list call; it re-evaluates navigation and switches the content between
      // step and help.
      updateButtonStates();
      updateContent();
    }
  }
}

/*
 * Runs a wizard through I_Wizard. The caller hands in the step array with setStappen, and start
 * copies it into the WizardStepList, fires a configuration change, enables cancelling and selects
 * the first step. nextStep advances the index by one, and both cancel and finish empty the list
 * and detach the wizard from the application's workspace. A string-keyed parameter map lets steps
 * share values; only clearParameters empties it, because cancel leaves it untouched.
 */
package com.torvibex.app.edl.util;

import com.torvibex.app.framework.Application;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardEventManager;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.tool.wizard2.WizardStyle;
import com.torvibex.tool.wizard2.container.NavigationComponent;
import com.torvibex.tool.wizard2.container.OverviewComponent;

import java.util.HashMap;

import javax.swing.JComponent;

public final class StandaardProcedure implements I_Wizard
{

  // ------------------------------------------------------------------------
  // ATTRIBUTES
  // ------------------------------------------------------------------------
  // the models
  // ------------------------------------------------------------------------
  /**
   * Application
   */
  private Application application;

  /**
   * User name of the wizard
   */
  private String userName;

  /**
   * Internal name of the wizard
   */
  private String internalName;

  /**
   * Help component
   */
  private JComponent helpComponent;

  // ------------------------------------------------------------------------
  // ATTRIBUTES
  // ------------------------------------------------------------------------
  // the view
  // ------------------------------------------------------------------------

  /**
   * Overview component
   */
  private OverviewComponent overviewComponent;

  /**
   * Navigation component
   */
  private NavigationComponent navigationComponent;

  /**
   * View Component
   */
  private JComponent component;

  /**
   * Event manager
   */
  private WizardEventManager eventManager;

  /**
   * Parameters
   */
  private HashMap<String, Object> parameters;

  // ------------------------------------------------------------------------
  // ATTRIBUTES
  // ------------------------------------------------------------------------
  // the user interface
  // ------------------------------------------------------------------------

  /**
   * Contains a list of all steps in the procedure.
   */
  private WizardStepList stepList;

  /**
   * Steps are copied into stepList only by start, so changing this array afterwards has no effect
   * until start runs again.
   */
  private I_WizardStep[] steps;

  // ------------------------------------------------------------------------
  // METHODES
  // ------------------------------------------------------------------------

  public StandaardProcedure(Application appl, String row, String userName, JComponent helpComponent)
  {
    this.application = appl;

    // The row argument becomes the internal name, which start also puts into its error text.
    this.internalName = row;
    this.userName = userName;
    this.helpComponent = helpComponent;

    this.stepList = new WizardStepList(this);
    this.eventManager = new WizardEventManager();

    // WizardStyle.wizardPanel below receives the overview and navigation components, so both must
    // be built before the panel is created.
    this.overviewComponent = new OverviewComponent(this);
    this.navigationComponent = new NavigationComponent(this);

    this.component = WizardStyle.wizardPanel(this, this.overviewComponent, this.navigationComponent, false);

    this.parameters = new HashMap<String, Object>();
  }

  /**
   * Gets the overview component
   */
  public final OverviewComponent getOverviewComponent()
  {
    return this.overviewComponent;
  }

  /**
   * Gets the navigation component
   */
  public final NavigationComponent getNavigationComponent()
  {
    return this.navigationComponent;
  }

  /**
   * Gets the steps
   */
  public final I_WizardStep[] getStappen()
  {
    return this.steps;
  }

  /**
   * Sets the steps
   */
  public final void setStappen(I_WizardStep[] steps)
  {
    this.steps = steps;
  }

  // ------------------------------------------------------------------------
  // ACTIONS
  // ------------------------------------------------------------------------

  /** @see I_Wizard#start() */
  public final void start()
  {
    if (this.steps == null)
    {
      // Starting without steps throws instead of showing an empty wizard.
      throw new RuntimeException("StandaardProcedure : De stappen van wizard '" + this.internalName + "' zijn nog " +
        "niet gezet");
    }

    // Clearing first lets start run again, for example after cancel, without adding the steps
    // twice.
    this.stepList.clear();
    for (int i = 0; i < this.steps.length; i++)
    {
      this.stepList.add(this.steps[i]);
    }

    // Listeners hear about the new step set and the cancel option before the index is set to 0.
    getEventManager().fireStepConfigurationChange();
    getEventManager().fireCanCancel(true);

    getStepList().setStepIndex(0);
  }

  /** @see I_Wizard#cancel() */
  public final void cancel()
  {
    this.stepList.clear();
    // Only the step list is emptied and the wizard detached; the steps array and the parameters
    // remain, so start can be called again.
    this.application.getWorkspace().setWizard(null);
  }

  /** @see I_Wizard#finish() */
  public final void finish()
  {
    // Finishing performs the same teardown as cancelling, with no separate completion handling.
    cancel();
  }

  /** @see I_Wizard#getInternalName() */
  public final String getInternalName()
  {
    return this.internalName;
  }

  /** @see I_Wizard#getUserName() */
  public final String getUserName()
  {
    return this.userName;
  }

  /** @see I_Wizard#getStepList() */
  public final WizardStepList getStepList()
  {
    return this.stepList;
  }

  /** @see I_Wizard#getComponent() */
  public final JComponent getComponent()
  {
    return this.component;
  }

  /** @see I_Wizard#getHelpComponent() */
  public final JComponent getHelpComponent()
  {
    return this.helpComponent;
  }

  /** @see I_Wizard#getEventManager() */
  public final WizardEventManager getEventManager()
  {
    return this.eventManager;
  }

  /** @see I_Wizard#hasTableOfContent() */
  public final boolean hasTableOfContent()
  {
    // Fixed answers: this wizard shows no table of contents and is never a single-step wizard.
    return false;
  }

  /** @see I_Wizard#isSingleStep() */
  public final boolean isSingleStep()
  {
    return false;
  }

  /** @see I_Wizard#nextStep() */
  public final void nextStep()
  {
    // The index is simply incremented; any limit at the last step is left to setStepIndex.
    getStepList().setStepIndex(getStepList().getStepIndex() + 1);
  }

  /** @see I_Wizard#getParameter(String) */
  public final Object getParameter(String name)
  {
    // An unknown name gives null, the same result as a name stored with a null value.
    return parameters.get(name);
  }

  /** @see I_Wizard#setParameter(String, Object) */
  public final void setParameter(String name, Object value)
  {
    parameters.put(name, value);
  }

  /** @see I_Wizard#clearParameters() */
  public final void clearParameters()
  {
    parameters.clear();
  }
}

// ------------------------------------------------------------------------
// END OF FILE
// ------------------------------------------------------------------------

package com.torvibex.app.edl.util;

import com.torvibex.tool.wizard2.I_WizardStep;

import javax.swing.JComponent;

/**
 * Plain step holder: every value comes from the constructor or a setter, and nothing is computed.
 */
public final class StandaardProcedureStap implements I_WizardStep
{

  // ------------------------------------------------------------------------
  // ATTRIBUTES
  // ------------------------------------------------------------------------
  // ------------------------------------------------------------------------

  /** Gebruikersnaam van de wizardstap */
  private String userName;

  /** Beschrijving van de stap */
  private String description;

  /** Component van de stap */
  private JComponent component;

  /** Component met uitleg van de stap */
  private JComponent helpComponent;

  /** Geeft aan of de stap ingeschakeld is */
  private boolean enabled;

  /** Geeft aan of de stap voltooid is */
  private boolean completed;

  // ------------------------------------------------------------------------
  // CONSTRUCTOR
  // ------------------------------------------------------------------------
  // ------------------------------------------------------------------------

  /**
   * Initialiseert de stap van een procedure.
   * 
   * @param userName
   *          Gebruikersnaam van de stap
   * @param description
   *          Beschrijving van de stap
   * @param component
   *          Component van de stap
   * @param helpComponent
   *          Component met uitleg van de stap
   * @param enabled
   *          Geeft aan of de stap ingeschakeld is
   * @param completed
   *          Geeft aan of de stap voltooid is
   */
  public StandaardProcedureStap(String userName, String description, JComponent component, JComponent helpComponent,
    boolean enabled, boolean completed)
  {
    this.userName = userName;
    this.description = description;
    // A Swing component has only one parent, so a component shared between steps is moved, not
    // shown twice.
    this.component = component;
    this.helpComponent = helpComponent;
    this.enabled = enabled;
    this.completed = completed;
  }

  // ////////////////////////////////////////////////////////////////////////
  //
  // Implementation of the I_WizardStep interface
  //
  // ////////////////////////////////////////////////////////////////////////

  /**
   * Gets the name of the procedure step.
   * 
   * @return Gets the procedure step name
   */
  public final String getUserName()
  {
    return this.userName;
  }

  /**
   * Gets the definition of the procedure step.
   * 
   * @return Gets the step definition
   */
  public final String getDescription()
  {
    return this.description;
  }

  /**
   * Gets the component that should be show as form in the detail component.
   * 
   * @return The component that should be displayed
   */
  public final JComponent getComponent()
  {
    return this.component;
  }

  /**
   * Component that gives some more help about the
   * current step.
   */
  public final JComponent getHelpComponent()
  {
    return this.helpComponent;
  }

  /**
   * Checks wether the current step is enabled (true)
   * or not (false).
   *
   * @return
   *      True when the step is enabled, otherwise false
   */
  public final boolean isEnabled()
  {
    return this.enabled;
  }

  /**
   * Checks wether the current step is completed (true)
   * or not.
   */
  public final boolean isCompleted()
  {
    return this.completed;
  }

  /**
   * Activate the current step.
   */
  public final void activatedStep()
  {
  }

  /**
   * Sets the step enabled or disabled.
   *
   * @param enabled
   *      True : step is enabled, false : step is disabled
   */
  public final void setEnabled(boolean enabled)
  {
    // Only stores the flag; no event is fired here.
    this.enabled = enabled;
  }

  /**
   * Sets the step completed or not.
   *
   * @param completed
   *      True : step is completed, false : step is not completed
   */
  public final void setCompleted(boolean completed)
  {
    // Only stores the flag; no event is fired here.
    this.completed = completed;
  }
}

// ------------------------------------------------------------------------
// END OF FILE
// ------------------------------------------------------------------------

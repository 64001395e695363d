package com.inet.helpdesk.core.model.ticket;

import com.inet.helpdesk.shared.model.Actions;

import java.io.Serializable;

/**
 * Class describing the details of an action. The identifier and name of an action can be accessed.
 * This information can be used to display a buttons which when pressed will trigger the corresponding action. 
 */
public class Action implements Actions, Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Set once in the constructor: 2 for ids 10 and -3, 1 for all others.
   */
  private int parameters = 0;

  private int actionId;
  private boolean deleted;
  private String name;
  private int special;
  private int stateId;
  private boolean systemStep;
  private boolean intern;

  @SuppressWarnings("unused")
  private Action()
  {
    super();
  }

  /**
   * Creates a new action.
   * @param actionId The identifier of an action.
   * @param stepDescription The name of the action.
   * @param stateId The state of the Step described in Actions
   * @param isSystemStep Whether this step is a system step
   * @param isIntern is internal data
   * @param isDeleted is deleted data
   * @param special some special flags for the system
   */
  public Action(int actionId, String stepDescription, int stateId, boolean isSystemStep, boolean isIntern, boolean isDeleted, int special)
  {
    super();
    this.actionId = actionId;
    this.name = stepDescription;
    this.stateId = stateId;
    this.systemStep = isSystemStep;
    this.intern = isIntern;
    this.deleted = isDeleted;
    this.special = special;

    // making an appointment and resubmitting take two parameters
    if (this.actionId == AKTION_TERMIN_VEREINBAREN || actionId == AKTION_WIEDERVORLEGEN)
      parameters = 2;
    else
      parameters = 1;
  }

  /**
   * Get the id of the action
   * @return the id
   */
  public int getId()
  {
    return this.actionId;
  }

  /**
   * Get the name of the action
   * @return the name
   */
  public String getName()
  {
    return this.name;
  }

  /**
   * Returns whether in the process of this action a comment text must be entered.
   */
  public boolean isTextMandatory()
  {
    // Tests the bit with value 2 in special. For example, special 3 or 6 gives true, and 1 or 4
    // gives false.
    return (special & 2) > 0;
  }

  /**
   * Returns whether this action is intern.
   */
  public boolean isIntern()
  {
    return this.intern;
  }

  /**
   * Returns whether this action is deleted.
   */
  public boolean isDeleted()
  {
    return this.deleted;
  }

  /**
   * Returns the special flag.
   */
  public int getSpecial()
  {
    return this.special;
  }

  /**
   * Returns whether this action is a system one.
   */
  public boolean isSystemStep()
  {
    return this.systemStep;
  }

  /**
   * Returns the the state id.
   */
  public int getStateId()
  {
    return this.stateId;
  }

  /**
   * return true if the id is a system step
   * @param id the id to check
   * @return true if the id is a system step
   */
  public static boolean isSystemStep(int id)
  {
    // Linear scan over SYSTEMSTEPS from Actions. It does not look at the systemStep flag of any
    // instance.
    for (int i : SYSTEMSTEPS) {
      if (i == id) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the number of parameters for this action
   * @return the number of parameters
   */
  public int getParameters()
  {
    return parameters;
  }

  public void setId(int id)
  {
    // Only the id changes. parameters keeps the value computed from the id given to the
    // constructor.
    this.actionId = id;
  }

  @Override
  public String toString()
  {
    // Returns the name as is, so it is null when the action was built with a null description.
    return getName();
  }

}

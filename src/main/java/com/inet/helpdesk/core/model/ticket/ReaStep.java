package com.inet.helpdesk.core.model.ticket;

import com.inet.helpdesk.shared.model.User;

import java.io.Serializable;
import java.util.Date;

/**
 * A Workflow Step moves a ticket from one state to another.
 */
public class ReaStep implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int reaStepId;
  /**
   * The step keeps its own stateId next to the action's. The constructor does not check that the
   * two match.
   */
  private Action action;
  private int stateId;
  private String content;
  private boolean htmlContent;
  /**
   * The Date passed in is stored and returned without copying, so changing that object later
   * changes this step's end date.
   */
  private Date endDate;
  private User sender;
  private String stepDescription;

  @SuppressWarnings("unused")
  private ReaStep()
  {
    // default constructor
  }

  /**
   * Creates a new WorkflowStep.
   */
  public ReaStep(int reaStepId, Action action, int stateId, Date endDate, User sender, String stepDescription, String content, boolean htmlContent)
  {
    this.reaStepId = reaStepId;
    this.action = action;
    this.stateId = stateId;
    this.endDate = endDate;
    this.sender = sender;
    this.stepDescription = stepDescription;
    this.content = content;
    this.htmlContent = htmlContent;
  }

  /**
   * Get the id of this step.
   * @return the id
   */
  public int getReaStepId()
  {
    return this.reaStepId;
  }

  public Action getAction()
  {
    return this.action;
  }

  public int getStateId()
  {
    return this.stateId;
  }

  /**
   * Get the content of the step.
   * @return the content
   */
  public String getContent()
  {
    return this.content;
  }

  /**
   * Set the content
   * @param content the content
   */
  public void setContent(String content)
  {
    // Only the content is replaced. htmlContent keeps the value given to the constructor.
    this.content = content;
  }

  /**
   * Get the end date of the step.
   * @return the date
   */
  public Date getEndDate()
  {
    return this.endDate;
  }

  /**
   * Get the user that started the action.
   * @return the user
   */
  public User getSender()
  {
    return this.sender;
  }

  /**
   * Get the description of the step.
   * @return the description
   */
  public String getDescription()
  {
    return stepDescription;
  }

  /**
   * Is the content html
   * @return is html
   */
  public boolean isHtmlContent()
  {
    return htmlContent;
  }
}

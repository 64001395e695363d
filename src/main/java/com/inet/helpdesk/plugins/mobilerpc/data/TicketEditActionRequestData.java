package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.shared.rpc.LargeContent;

import java.util.Date;

/**
 * Anfrage - Führe eine Änderung durch
 * 
 */
public class TicketEditActionRequestData extends AbstractRequestData
{

  private int actionId;

  private int ticketId;

  // Aufwand
  private int effortInMinutes;

  // Fälligkeitsdatum
  private Date dueDate;

  // Kommentar
  private String description;

  /**
   * Not taken by the constructor, so it stays null until setAttachments is called.
   */
  private LargeContent[] attachments;

  private boolean htmlContent;

  public TicketEditActionRequestData()
  {
    // marker c-tor
    this.ticketId = -1;
  }

  /**
   * @param ticketId {@link #getTicketId()}
   * @param actionId {@link #getActionId()}
   * @param effortInMinutes {@link #getEffortInMinutes()}
   * @param dueDate {@link #getDueDate()}
   * @param description {@link #getDescription()}
   * @param htmlContent {@link #isHtmlContent()}
   */
  public TicketEditActionRequestData( int ticketId,
                                      int actionId,
                                      int effortInMinutes,
                                      Date dueDate,
                                      String description,
                                      boolean htmlContent )
  {
    super();
    this.ticketId = ticketId;
    this.actionId = actionId;
    this.effortInMinutes = effortInMinutes;
    // Date is mutable and is stored by reference. A later setTime on the caller's instance changes
    // this request's due date.
    this.dueDate = dueDate;
    this.description = description;
    this.htmlContent = htmlContent;
  }

  /**
   * Ticket-ID
   * 
   * @return the ticketId
   */
  public int getTicketId()
  {
    return this.ticketId;
  }

  /**
   * Aktion-Id
   * 
   * @return the actionId
   */
  public int getActionId()
  {
    return this.actionId;
  }

  /**
   * Kommentar
   * 
   * @return the description
   */
  public String getDescription()
  {
    return this.description;
  }

  /**
   * Aufwand in Minuten (optional)
   * 
   * @return the effortInMinutes
   */
  public int getEffortInMinutes()
  {
    // As an int this cannot be absent, so an omitted effort reads as 0.
    return this.effortInMinutes;
  }

  /**
   * Dateien
   * 
   * @return the attachments
   */
  public LargeContent[] getAttachments()
  {
    return this.attachments;
  }

  /**
   * @param attachments the attachments to set
   */
  public void setAttachments( LargeContent[] attachments )
  {
    // Keeps the caller's array reference without copying it.
    this.attachments = attachments;
  }

  /**
   * Fälligkeitsdatum
   * 
   * @return the dueDate
   */
  public Date getDueDate()
  {

    // Returns the same Date instance, not a copy, and may be null.
    return this.dueDate;
  }

  /**
   * HTML - Inhalt
   * 
   * @return {@link #htmlContent}
   */
  public boolean isHtmlContent()
  {
    return htmlContent;
  }

}

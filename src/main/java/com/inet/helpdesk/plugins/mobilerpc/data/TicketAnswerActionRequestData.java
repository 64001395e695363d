package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.shared.rpc.LargeContent;

/**
 * Anfrage - Erzeuge Antwort
 */
public class TicketAnswerActionRequestData extends AbstractRequestData
{
  private int ticketId;

  private String description;

  private int effortInMinutes;

  // E -Mail - spezifisch
  private String receiversCC;

  private String receiversTo;

  private String sender;

  private String subject;

  /**
   * Not taken by the constructor, so it stays null until setAttachments is called.
   */
  private LargeContent[] attachments;

  private boolean htmlContent;

  public TicketAnswerActionRequestData()
  {
    // Marks that no ticket id was set. The no-arg path leaves strings and attachments null,
    // effortInMinutes 0 and htmlContent false.
    this.ticketId = -1;
  }

  /**
   * @param ticketId {@link #getTicketId()}
   * @param receiversTo {@link #getReceiversTo()}
   * @param receiversCC {@link #getReceiversCC()}
   * @param sender {@link #getSender()}
   * @param subject {@link #getSubject()}
   * @param description {@link #getDescription()}
   * @param htmlContent {@link #isHtmlContent()}
   * @param effortInMinutes {@link #getEffortInMinutes()}
   */
  public TicketAnswerActionRequestData( int ticketId,
                                        String receiversTo,
                                        String receiversCC,
                                        String sender,
                                        String subject,
                                        String description,
                                        boolean htmlContent,
                                        int effortInMinutes )
  {
    // Stores all values as given, with no range or null checks. For example, a negative effort or
    // a null subject passes through unchanged.
    super();
    this.ticketId = ticketId;
    this.receiversTo = receiversTo;
    this.receiversCC = receiversCC;
    this.sender = sender;
    this.subject = subject;
    this.description = description;
    this.htmlContent = htmlContent;
    this.effortInMinutes = effortInMinutes;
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
   * Inhalt
   * @return the description
   */
  public String getDescription()
  {
    return this.description;
  }

  /**
   * Aufgewendete Zeit in Minuten
   * @return the effortInMinutes
   */
  public int getEffortInMinutes()
  {
    return this.effortInMinutes;
  }

  /**
   * Empfänger in CC (Transportmedium: E-Mail)
   * @return the receiversCC
   */
  public String getReceiversCC()
  {
    return this.receiversCC;
  }

  /**
   * Empfänger in TO (Transportmedium: E-Mail)
   * @return the receiversTo
   */
  public String getReceiversTo()
  {
    return this.receiversTo;
  }

  /**
   * Absender (Transportmedium: E-Mail)
   * @return the sender
   */
  public String getSender()
  {
    return this.sender;
  }

  /**
   * Betreff (Transportmedium: E-Mail)
   * @return the subject
   */
  public String getSubject()
  {
    return this.subject;
  }

  /**
   * Dateien
   * @return the attachments
   */
  public LargeContent[] getAttachments()
  {
    // Returns the stored array itself, so changes to its elements by the caller affect this
    // request.
    return this.attachments;
  }

  /**
   * Dateien
   * @param attachments the attachments to set
   */
  public void setAttachments( LargeContent[] attachments )
  {
    // Keeps the caller's array reference without copying it.
    this.attachments = attachments;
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

package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Anfrage - Erzeuge Antwort
 */
public class TicketAnswerRequestData extends AbstractRequestData
{
  private int ticketId;

  /**
   * Plain int with no "unknown" marker, so 0 is what an omitted version reads as.
   */
  private int lastTicketVersion;

  private boolean answerAll;

  private boolean htmlContent;

  public TicketAnswerRequestData()
  {
    // -1 marks an unset ticket id. lastTicketVersion stays 0, and answerAll and htmlContent stay
    // false on this path.
    this.ticketId = -1;
  }

  /**
   * @param ticketId {@link #ticketId}
   * @param lastTicketVersion {@link #lastTicketVersion}
   * @param answerAll {@link #answerAll}
   * @param htmlContent {@link #htmlContent}
   */
  public TicketAnswerRequestData( int ticketId, int lastTicketVersion, boolean answerAll, boolean htmlContent )
  {
    super();
    this.ticketId = ticketId;
    this.lastTicketVersion = lastTicketVersion;
    this.answerAll = answerAll;
    this.htmlContent = htmlContent;
  }

  /**
   * Ticket-ID
   * @return the ticketId
   */
  public int getTicketId()
  {
    return this.ticketId;
  }

  /**
   * Letzte bekannte Ticket-Version
   * @return the lastTicketVersion
   */
  public int getLastTicketVersion()
  {
    return this.lastTicketVersion;
  }

  /**
   * Antwort an alle
   * @return the answerAll
   */
  public boolean isAnswerAll()
  {
    return this.answerAll;
  }

  /**
   * HTML - Inhalt
   * @return {@link #htmlContent}
   */
  public boolean isHtmlContent()
  {
    return htmlContent;
  }

}

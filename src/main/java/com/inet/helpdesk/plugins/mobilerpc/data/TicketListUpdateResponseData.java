package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Antwort auf die Anfrage {@link TicketListUpdateRequestData}
 */
public class TicketListUpdateResponseData extends AbstractRequestData
{

  /**
   * Kein Update
   */
  public static final int UPDATE_TYPE_NONE = 0;

  /**
   * Update der Ticketliste
   */
  public static final int UPDATE_TYPE_GROUP = 1;

  /**
   * Expected to hold UPDATE_TYPE_NONE or UPDATE_TYPE_GROUP. The constructor does not reject other
   * values.
   */
  private int updateType;

  /**
   * Private. It leaves updateType at 0, which equals UPDATE_TYPE_NONE.
   */
  private TicketListUpdateResponseData()
  {
    // marker-c-tor
  }

  /**
   * @param updateType {@link #getUpdateType()}
   */
  public TicketListUpdateResponseData( int updateType )
  {
    super();
    this.updateType = updateType;
  }

  /**
   * Update-Typ. Entweder UPDATE_TYPE_NONE oder UPDATE_TYPE_GROUP
   * @return {@link #updateType}
   */
  public int getUpdateType()
  {
    return this.updateType;
  }

}

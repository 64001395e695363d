package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Anfrage eines Updates innerhalb der Ticketlist
 */
public class TicketListUpdateRequestData extends AbstractRequestData
{
  /**
   * The defaults 1 and 5 survive only on the private no-arg path, because the public constructor
   * always overwrites them. They match the group type defaults in TicketRequestData and
   * TicketSyncRequestData.
   */
  private int firstType = 1;

  private String firstId;

  private int secondType = 5;

  private String secondId;

  private int count;

  private int version;

  // Flag, ob ein Update für Inquiries oder Tickets benötigt wird
  private boolean inquiries;

  /**
   * Private. On this path the types keep 1 and 5, firstId and secondId stay null, count and
   * version stay 0 and inquiries stays false.
   */
  private TicketListUpdateRequestData()
  {
    // marker-c-tor
  }

  /**
   * @param firstType {@link #getFirstType()}
   * @param secondType {@link #getSecondType()}
   * @param firstId {@link #getFirstId()}
   * @param secondId {@link #getSecondId()}
   * @param count {@link #getCount()}
   * @param version {@link #getVersion()}
   * @param inquiries {@link #isInquiries()}
   */
  public TicketListUpdateRequestData( int firstType,
                                      int secondType,
                                      String firstId,
                                      String secondId,
                                      int count,
                                      int version,
                                      boolean inquiries )
  {
    super();
    // The parameter order is both types first and then both ids, which differs from the field
    // order. Swapping firstType and secondType, or firstId and secondId, still compiles because
    // each pair shares a type.
    this.firstType = firstType;
    this.secondType = secondType;
    this.firstId = firstId;
    this.secondId = secondId;
    this.count = count;
    this.version = version;
    this.inquiries = inquiries;
  }

  /**
   * @return {@link #firstId}
   */
  public String getFirstId()
  {
    return firstId;
  }

  /**
   * @return {@link #firstType}
   */
  public int getFirstType()
  {
    return firstType;
  }

  /**
   * @return {@link #secondId}
   */
  public String getSecondId()
  {
    return secondId;
  }

  /**
   * @return {@link #secondType}
   */
  public int getSecondType()
  {
    return secondType;
  }

  /**
   * @return {@link #count}
   */
  public int getCount()
  {
    return count;
  }

  /**
   * @return {@link #version}
   */
  public int getVersion()
  {
    return version;
  }

  /**
   * @return {@link #inquiries}
   */
  public boolean isInquiries()
  {
    return inquiries;
  }

}

package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.android.service.handler.datav2.Sorting;

/**
 * Anfrage - Liste von Tickets bestimmer Gruppe
 * 
 */
public class TicketRequestData extends AbstractRequestData
{

  private int lastTicketId;

  private int numberOfTickets;

  private Sorting sorting;

  private int firstGroupType;

  private String firstGroupTypeId;

  private int secondGroupType;

  private String secondGroupTypeId;

  private String searchQuery;

  private boolean restartSearch;

  private int searchId;

  public TicketRequestData()
  {
    // The no-arg defaults are: lastTicketId -1, a page of 100 tickets, and group types 1 and 5.
    // sorting, both type ids and searchQuery stay null, searchId 0 and restartSearch false.
    this.lastTicketId = -1;
    this.numberOfTickets = 100;
    this.firstGroupType = 1;
    this.secondGroupType = 5;
  }

  /**
   * @param lastTicketId {@link #getLastTicketId()}
   * @param sorting {@link #getSorting()}
   * @param numberOfTickets {@link #getNumberOfTickets()}
   * @param firstGroupType {@link #getFirstGroupType()}
   * @param firstGroupTypeId {@link #getFirstGroupTypeId()}
   * @param secondGroupType {@link #getSecondGroupType()}
   * @param secondGroupTypeId {@link #getSecondGroupTypeId()}
   * @param searchQuery {@link #getSearchQuery()}
   * @param searchId {@link #getSearchId()}
   * @param restartSearch {@link #isRestartSearch()}
   */
  public TicketRequestData( int lastTicketId,
                            Sorting sorting,
                            int numberOfTickets,
                            int firstGroupType,
                            String firstGroupTypeId,
                            int secondGroupType,
                            String secondGroupTypeId,
                            String searchQuery,
                            int searchId,
                            boolean restartSearch )
  {
    // No defaults are applied here. Passing 0 for numberOfTickets gives 0, not 100, and passing 0
    // for lastTicketId gives 0, not -1. numberOfTickets and firstGroupType are adjacent int
    // parameters, so swapping them compiles silently.
    super();
    this.lastTicketId = lastTicketId;
    this.sorting = sorting;
    this.numberOfTickets = numberOfTickets;

    this.firstGroupType = firstGroupType;
    this.firstGroupTypeId = firstGroupTypeId;

    this.secondGroupType = secondGroupType;
    this.secondGroupTypeId = secondGroupTypeId;

    this.searchQuery = searchQuery;
    this.searchId = searchId;
    this.restartSearch = restartSearch;
  }

  /**
   * Letzte bekannte Ticket-Id
   * 
   * @return {@link #lastTicketId}
   */
  public int getLastTicketId()
  {
    return lastTicketId;
  }

  /**
   * Wunschsortirung
   * 
   * @return {@link #sorting}
   */
  public Sorting getSorting()
  {
    // May be null when the no-arg constructor was used or null was passed.
    return sorting;
  }

  /**
   * Anzahl der Tickets die zurückgegeben werden sollen
   * 
   * @return {@link #numberOfTickets}
   */
  public int getNumberOfTickets()
  {
    return numberOfTickets;
  }

  /**
   * ID zum Kopf-Listentyp
   * 
   * @return {@link #firstGroupTypeId}
   */
  public String getFirstGroupTypeId()
  {
    return firstGroupTypeId;
  }

  /**
   * ID zum Unter-Listentyp
   * 
   * @return {@link #secondGroupTypeId}
   */
  public String getSecondGroupTypeId()
  {
    return secondGroupTypeId;
  }

  /**
   * Möglicher Suchstring
   * 
   * @return {@link #searchQuery}
   */
  public String getSearchQuery()
  {
    return searchQuery;
  }

  /**
   * Such-ID für vorhandene Ticket-Suchliste (nur relevant beim Suchen)
   * 
   * @return {@link #searchId}
   */
  public int getSearchId()
  {
    // Defaults to 0 on the no-arg path. TicketResponseData starts its searchId at -1 instead, so
    // the two defaults differ.
    return searchId;
  }

  /**
   * Suche neu starten (nur relevant beim Suchen)
   * 
   * @return {@link #restartSearch}
   */
  public boolean isRestartSearch()
  {
    return restartSearch;
  }

  /**
   * Ticket-List-Typ (Kopf-Listentyp)
   * 
   * @return {@link #firstGroupType}
   */
  public int getFirstGroupType()
  {
    return firstGroupType;
  }

  /**
   * Ticket-List-Typ (Unter-Listentyp)
   * 
   * @return {@link #secondGroupType}
   */
  public int getSecondGroupType()
  {
    return secondGroupType;
  }
}

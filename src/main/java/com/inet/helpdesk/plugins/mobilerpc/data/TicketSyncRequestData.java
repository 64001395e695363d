package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.android.service.handler.datav2.Sorting;

/**
 * Anfrage - Liste von Tickets bestimmer Gruppe
 */
public class TicketSyncRequestData extends AbstractRequestData
{

  private int numberOfTickets;

  private Sorting sorting;

  private int firstGroupType;

  private String firstGroupTypeId;

  private int secondGroupType;

  private String secondGroupTypeId;

  private String searchQuery;

  private boolean restartSearch;

  private int searchId;

  /**
   * Nothing here ties this array to knownTicketVersions. Lengths are not compared, and either
   * array may be null while the other is set.
   */
  private int[] knownTicketIDs;

  private int[] knownTicketVersions;

  public TicketSyncRequestData()
  {
    // The defaults are a page of 100 and group types 1 and 5, the same as TicketRequestData, which
    // adds a lastTicketId default that this class does not have. searchId stays 0, and both known
    // arrays stay null.
    this.numberOfTickets = 100;
    this.firstGroupType = 1;
    this.secondGroupType = 5;
  }

  /**
   * @param sorting {@link #getSorting()}
   * @param numberOfTickets {@link #getNumberOfTickets()}
   * @param firstGroupType {@link #getFirstGroupType()}
   * @param firstGroupTypeId {@link #getFirstGroupTypeId()}
   * @param secondGroupType {@link #getSecondGroupType()}
   * @param secondGroupTypeId {@link #getSecondGroupTypeId()}
   * @param searchQuery {@link #getSearchQuery()}
   * @param searchId {@link #getSearchId()}
   * @param restartSearch {@link #isRestartSearch()}
   * @param knownTicketIDs {@link #getKnownTicketIDs()}
   * @param knownTicketVersions {@link #getKnownTicketVersions()}
   */
  public TicketSyncRequestData( Sorting sorting,
                                int numberOfTickets,
                                int firstGroupType,
                                String firstGroupTypeId,
                                int secondGroupType,
                                String secondGroupTypeId,
                                String searchQuery,
                                int searchId,
                                boolean restartSearch,
                                int[] knownTicketIDs,
                                int[] knownTicketVersions )
  {
    // No defaults are applied, and both arrays are stored by reference without copying.
    // numberOfTickets and firstGroupType are adjacent int parameters, so swapping them compiles
    // silently.
    super();
    this.sorting = sorting;
    this.numberOfTickets = numberOfTickets;

    this.firstGroupType = firstGroupType;
    this.firstGroupTypeId = firstGroupTypeId;

    this.secondGroupType = secondGroupType;
    this.secondGroupTypeId = secondGroupTypeId;

    this.searchQuery = searchQuery;
    this.searchId = searchId;
    this.restartSearch = restartSearch;
    this.knownTicketIDs = knownTicketIDs;
    this.knownTicketVersions = knownTicketVersions;
  }

  /**
   * Wunschsortirung
   * 
   * @return the sorting
   */
  public Sorting getSorting()
  {
    return sorting;
  }

  /**
   * Anzahl der Tickets die zurückgegeben werden sollen
   * 
   * @return a value
   */
  public int getNumberOfTickets()
  {
    return numberOfTickets;
  }

  /**
   * ID zum Kopf-Listentyp
   * 
   * @return the firstGroupTypeId
   */
  public String getFirstGroupTypeId()
  {
    return firstGroupTypeId;
  }

  /**
   * ID zum Unter-Listentyp
   * 
   * @return the secondGroupTypeId
   */
  public String getSecondGroupTypeId()
  {
    return secondGroupTypeId;
  }

  /**
   * Möglicher Suchstring
   * 
   * @return the searchQuery
   */
  public String getSearchQuery()
  {
    return searchQuery;
  }

  /**
   * Such-ID für vorhandene Ticket-Suchliste (nur relevant beim Suchen)
   * 
   * @return a value
   */
  public int getSearchId()
  {
    return searchId;
  }

  /**
   * Suche neu starten (nur relevant beim Suchen)
   * 
   * @return a value
   */
  public boolean isRestartSearch()
  {
    return restartSearch;
  }

  /**
   * Ticket-List-Typ (Kopf-Listentyp)
   * 
   * @return a value
   */
  public int getFirstGroupType()
  {
    return firstGroupType;
  }

  /**
   * Ticket-List-Typ (Unter-Listentyp)
   * 
   * @return a value
   */
  public int getSecondGroupType()
  {
    return secondGroupType;
  }

  /**
   * Liste der bekannten Ticket-Ids
   * 
   * @return the knownTicketIDs
   */
  public int[] getKnownTicketIDs()
  {
    // Returns the stored array itself, so changes made by the caller alter this request.
    return knownTicketIDs;
  }

  /**
   * Liste der bekannten Ticket-Versionen
   * 
   * @return the knownTicketVersions
   */
  public int[] getKnownTicketVersions()
  {
    // Returns the stored array itself, which may be null or differ in length from
    // getKnownTicketIDs.
    return knownTicketVersions;
  }
}

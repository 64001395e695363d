package com.inet.helpdesk.android.service.handler.datav2;

import com.inet.helpdesk.plugins.mobilerpc.data.AbstractRequestData;

/**
 * Request data for the ticket sync
 */
public class TicketSyncRequestDataV2 extends AbstractRequestData {

    /**
     * The current sorting
     */
    private Sorting sorting;
    /**
     * Defaults to 100 when the no-argument constructor is used; the full constructor always
     * overwrites it with the caller's value.
     */
    private int     numberOfTickets = 100;
    /**
     * The groupType of the first group. Used to scope the ticket to a given group.
     */
    private int firstGroupType = 1;

    /**
     * Defaults to 5, and firstGroupType defaults to 1; both are kept only when the no-argument
     * constructor is used.
     */
    private int secondGroupType = 5;

    /**
     * The groupTypeId of the first group. Used to scope the ticket to a given group.
     */
    private String  firstGroupTypeId        ;
    /**
     * The groupTypeId of the second group. Used to scope the ticket to a given group.
     */
    private String  secondGroupTypeId       ;
    /**
     * Several words seperated by space which specify a search
     */
    private String  searchQuery             ;
    /**
     * The sessionID used to identify a search
     */
    private int     searchId                ;
    /**
     * whether to start a complete new search
     */
    private boolean restartSearch           ;

    /**
     * The known ticketsIDs
     */
    private int[]   knownTicketIDs          ;

    /**
     * The known versions of the tickets in knownTicketIDs
     */
    private int[]   knownTicketVersions     ;

    /**
     * Leaves the field defaults in place: 100 tickets, group types 1 and 5, searchId 0,
     * restartSearch false, and sorting, the group IDs, the query and both arrays null.
     */
    public TicketSyncRequestDataV2() {
        super();
    }

    /**
     * @param sorting
     * @param numberOfTickets
     * @param firstGroupType
     * @param firstGroupTypeId
     * @param secondGroupType
     * @param secondGroupTypeId
     * @param searchQuery
     * @param searchId
     * @param restartSearch
     * @param knownTicketIDs
     * @param knownTicketVersions
     */
    public TicketSyncRequestDataV2(Sorting sorting, int numberOfTickets, int firstGroupType, String firstGroupTypeId, int secondGroupType, String secondGroupTypeId, String searchQuery, int searchId, boolean restartSearch,
                                   int[] knownTicketIDs, int[] knownTicketVersions) {
        // Every value is stored exactly as passed; nothing is validated, and null is accepted for
        // sorting, the strings and both arrays.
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
        // The two arrays are kept as the caller's own references, and nothing checks that
        // knownTicketVersions has the same length as knownTicketIDs.
        this.knownTicketIDs = knownTicketIDs;
        this.knownTicketVersions = knownTicketVersions;
    }

    /**
     * @return the sorting
     */
    public Sorting getSorting() {
        return sorting;
    }

    /**
     * @return the numberOfTickets
     */
    public int getNumberOfTickets() {
        return numberOfTickets;
    }

    /**
     * @return The groupTypeId of the first group. Used to scope the ticket to a given group.
     */
    public String getFirstGroupTypeId() {
        return firstGroupTypeId;
    }

    /**
     * @return The groupTypeId of the second group. Used to scope the ticket to a given group.
     */
    public String getSecondGroupTypeId() {
        return secondGroupTypeId;
    }

    /**
     * @return Several words seperated by space which specify a search
     */
    public String getSearchQuery() {
        return searchQuery;
    }

    /**
     * @return The sessionID used to identify a search
     */
    public int getSearchId() {
        return searchId;
    }

    /**
     * @return whether to start a complete new search
     */
    public boolean isRestartSearch() {
        return restartSearch;
    }

    /**
     * @return The groupType of the first group. Used to scope the ticket to a given group.
     */
    public int getFirstGroupType() {
        return firstGroupType;
    }

    /**
     * @return the secondGroupType
     */
    public int getSecondGroupType() {
        return secondGroupType;
    }

    /**
     * @return the knownTicketIDs
     */
    public int[] getKnownTicketIDs() {
        // Returns the stored array itself, so changes made by the caller are also seen through
        // this object.
        return knownTicketIDs;
    }

    /**
     * @return the knownTicketVersions
     */
    public int[] getKnownTicketVersions() {
        return knownTicketVersions;
    }
}

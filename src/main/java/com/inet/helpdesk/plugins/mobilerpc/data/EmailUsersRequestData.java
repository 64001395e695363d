package com.inet.helpdesk.plugins.mobilerpc.data;

public class EmailUsersRequestData extends AbstractRequestData {

    /**
     * Defaults when no values are given: -1 as the last user id and at most 100 users.
     */
    private int lastUserId = -1;
    private int numberOfUsers = 100;

    private EmailUsersRequestData() {
    }

    /**
     * Constructor.
     *
     * @param lastUserId The last user id
     * @param numberOfUsers The maximum number of users
     */

    public EmailUsersRequestData(int lastUserId, int numberOfUsers) {
        this.lastUserId = lastUserId;
        this.numberOfUsers = numberOfUsers;
    }

    /**
     * Get the last user id.
     *
     * @return lastUserId
     */
    public int getLastUserId() {
        return lastUserId;
    }

    /**
     * Get the number of requested users.
     *
     * @return numberOfUsers
     */
    public int getNumberOfUsers() {
        return numberOfUsers;
    }

}

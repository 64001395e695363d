package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Request for the details of one user.
 */
public class UserDetailRequestData extends AbstractRequestData {

    private String userName;

    /**
     * Default constructor.
     */
    @SuppressWarnings("unused")
    private UserDetailRequestData() {
    }

    /**
     * Constructor.
     *
     * @param userName the user name, or the user id as a string
     */
    public UserDetailRequestData(String userName) {
        this.userName = userName;
    }

    /**
     * Get the user name.
     *
     * @return the user name, or the user id as a string
     */
    public String getUserName() {
        return userName;
    }
}

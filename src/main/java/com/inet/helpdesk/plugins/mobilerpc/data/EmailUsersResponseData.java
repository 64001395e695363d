package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.shared.model.User;

import java.util.ArrayList;

/**
 * Holds the user list as given, null until set.
 */
public class EmailUsersResponseData {

    private ArrayList<User> emailUsers;

    /**
     * Set the email users.
     *
     * @param emailUsers The user
     */
    public void setEmailUsers(ArrayList<User> emailUsers) {
        this.emailUsers = emailUsers;
    }

    /**
     * Get the email users.
     *
     * @return emailUsers The email users
     */
    public ArrayList<User> getEmailUsers() {
        return emailUsers;
    }
}

package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.ticket.Priority;
import com.inet.helpdesk.core.model.ticket.State;
import com.inet.helpdesk.core.model.user.UserPermissionsInfo;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.model.User;

import java.util.ArrayList;

/**
 * Collects what the client receives at start: priorities, standard states, field information, the
 * current user with a UserPermissionsInfo, and the server version. Every field stays null or 0
 * until set, and the lists are kept as given.
 */
public class InitResponseData {

    private ArrayList<Priority> priorities;
    /**
     * The bit set and flags of the current user. Test them with hasPermissons.
     */
    private UserPermissionsInfo userPermissionsInfo;
    private User currentUser;
    /**
     * Passed through unchanged. No range is enforced.
     */
    private int serverVersion;
    private FieldInformation fieldInformation;
    private ArrayList<State> standardStates;

    /**
     * Set the field information of the server.
     *
     * @param fieldInformation The field information
     */
    public void setFieldInformation(FieldInformation fieldInformation) {
        this.fieldInformation = fieldInformation;
    }

    /**
     * Get the field information.
     *
     * @return fieldInformation The field information
     */
    public FieldInformation getFieldInformation() {
        return fieldInformation;
    }

    /**
     * Set the priorities of the server.
     *
     * @param priorities The priorities
     */
    public void setPriorities(ArrayList<Priority> priorities) {
        this.priorities = priorities;
    }

    /**
     * Get the priorities.
     *
     * @return priorities The priorities
     */
    public ArrayList<Priority> getPriorities() {
        return priorities;
    }

    /**
     * Set the current user.
     *
     * @param currentUser The user
     */
    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * Get the current user.
     *
     * @return currentUser The user
     */
    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * Get the permission info of the user.
     *
     * @return the permissionInfo
     */
    public UserPermissionsInfo getUserPermissionsInfo() {
        return userPermissionsInfo;
    }

    /**
     * Set the permission info of the user.
     *
     * @param permissionInfo the current permissionInfo
     */
    public void setUserPermissionsInfo(UserPermissionsInfo permissionInfo) {
        this.userPermissionsInfo = permissionInfo;
    }

    /**
     * Set the server version.
     *
     * @param serverVersion any int
     */
    public void setServerVersion(int serverVersion) {
        this.serverVersion = serverVersion;
    }

    /**
     * Get the server version.
     *
     * @return any int
     */
    public int getServerVersion() {
        return serverVersion;
    }

    /**
     * Set the standard states.
     *
     * @param standardStates the standard states
     */
    public void setStateList(ArrayList<State> standardStates) {
        this.standardStates = standardStates;
    }

    /**
     * Get the standard states.
     *
     * @return standard states
     */
    public ArrayList<State> getStateList() {
        return standardStates;
    }

}

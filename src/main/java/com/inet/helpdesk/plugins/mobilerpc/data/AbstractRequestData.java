package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Client settings sent with every mobile request. Without setters they stay null language, version
 * 0 and onlyMyResources false.
 */
public abstract class AbstractRequestData {

    private String clientLanguage;
    private int clientVersion;
    private boolean onlyMyResources;

    /**
     * Set the client language
     *
     * @param clientLanguage The client language
     */
    public void setClientLanguage(String clientLanguage) {
        this.clientLanguage = clientLanguage;
    }

    /**
     * Get the client language
     *
     * @return language The client language
     */
    public String getClientLanguage() {
        return clientLanguage;
    }

    /**
     * Client version
     *
     * @param clientVersion The client version.
     */
    public void setClientVersion(int clientVersion) {
        this.clientVersion = clientVersion;
    }

    /**
     * Get the client version.
     *
     * @return The client version.
     */
    public int getClientVersion() {
        return clientVersion;
    }

    /**
     * Specifies the user want to get the data only for the resources he is member of.
     *
     * @param onlyMyResources true when the user want to get the data only for the resources he is member of.
     */
    public void setOnlyMyResources(boolean onlyMyResources) {
        this.onlyMyResources = onlyMyResources;
    }

    /**
     * Get if the user wants to get the data only for the resources he is member of.
     *
     * @return true when the user only want to get the data for the resources he is member of.
     */
    public boolean isOnlyMyResources() {
        return onlyMyResources;
    }

}

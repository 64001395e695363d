package com.inet.helpdesk.shared.model.general;

/**
 * The context in which an action runs: as a supporter or as an end user.
 */
public enum ContextType {
    supporter,
    enduser;
}

package com.inet.lib.util;

/**
 * Provide access to the debug flag
 */
public class DebugUtils {
    
    /**
     * Check if running in a debugger. This always returns false.
     */
    private static boolean isDebugOrMonitored() {
        // DEBUG takes this result at class initialization, so it is always false.
        return false;
    }
    
    /**
     * Flag for debug mode
     */
    public final static boolean DEBUG = isDebugOrMonitored();

}

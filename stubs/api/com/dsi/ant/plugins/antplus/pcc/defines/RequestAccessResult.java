// Stand-in for the ANT+ plugin API (not served by any registry): the access results the code names.
package com.dsi.ant.plugins.antplus.pcc.defines;

/**
 * Outcome of a search or of an access request, handed to the caller's receiver.
 */
public enum RequestAccessResult {
    SUCCESS,
    ADAPTER_NOT_DETECTED,
    DEPENDENCY_NOT_INSTALLED,
    SEARCH_TIMEOUT,
    ALREADY_SUBSCRIBED,
    DEVICE_ALREADY_IN_USE,
    USER_CANCELLED,
    CHANNEL_NOT_AVAILABLE
}

package com.elranex.eap.ui.discoveryutility.frame;

/**
 * Type of message which defines how the pop-up message will be displayed.
 *
 * @see com.elranex.eap.ui.discoveryutility.frame.MessagePane
 */
public enum MessageType {
    /**
     * Shows only an 'OK' button, which gets the focus.
     */
    INFORMING,
    /**
     * Shows 'Yes' and 'No', with 'No' focused.
     */
    CONFIRMATION,
    /**
     * Shows no buttons.
     */
    WAITING
}

/*
 * Keeps a text field at or under maxLength by checking its text on every input event: text exactly
 * at the limit is remembered, and longer text is replaced whole by the last remembered value.
 */
package com.elranex.eap.ui.discoveryutility.util;

import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;

final class LengthLimitHandler implements EventHandler<InputEvent> {
    final TextField field;
    final int maxLength;
    /** This field's own last text that was exactly at the limit. */
    String lastValue = "";

    LengthLimitHandler(TextField field, int maxLength) {
        this.field = field;
        this.maxLength = maxLength;
    }

    @Override
    public void handle(InputEvent e) {
        String str = field.getText();
        if (str == null) {
            return;
        }
        int len = str.length();
        if (len == maxLength) {
            lastValue = str;
        }
        // Example with maxLength 3: typing "abc" stores it, and a paste that makes "abcxyz" puts
        // "abc" back.
        if (len > maxLength) {
            field.replaceText(0, len, lastValue);
        }
    }

}

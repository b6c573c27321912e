/*
 * Change listener shared by several text fields: on any change it rechecks every field and
 * disables the target when at least one is null or empty, e.g. "host" and "" disable it. Nothing
 * runs until a field first changes, so the target's starting state is left as it was.
 */
package com.elranex.eap.ui.discoveryutility.util;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.TextField;

final class FieldsFilledListener implements ChangeListener<String> {
    final TextField[] fields;
    final Node target;

    FieldsFilledListener(TextField[] fields, Node target) {
        this.fields = fields;
        this.target = target;
    }

    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        boolean emptyWarp = false;
        for (TextField textField : fields) {
            emptyWarp = emptyWarp || (null == textField.getText() || textField.getText().isEmpty());
        }
        target.setDisable(emptyWarp);
    }

}

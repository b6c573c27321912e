package com.elranex.eap.ui.discoveryutility.util;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.Pane;

/**
 * Helper methods for text fields, tables and draggable panes.
 * 
 */
public class FieldBinder {
    /**
     * Prevents from user input over the limit.
     * 
     * @param field a text field
     * @param maxLength the limit
     */
    public static void limitTextLength(TextField field, int maxLength) {
        // A null field is ignored silently instead of failing.
        if (null == field) {
            return;
        }
        // Listens to every input event type, so the check runs after key, mouse and touch input
        // alike.
        field.addEventHandler(InputEvent.ANY, new LengthLimitHandler(field, maxLength));
    }

    /**
     * Request the node to focus after JavaFX has done the visual refresh.
     * 
     * @param node a UI node
     */
    public static void requestFocusLater(Node node) {
        // Deferred to the JavaFX thread's queue so focus is requested after the current pulse has
        // laid out the node.
        Platform.runLater(new FocusRunnable(node));
    }

    /**
     * This method checks whether the given text fields are filled or not, and
     * enables/disables the target based on it.
     * 
     * @param target a UI node
     * @param fields some text fields
     */
    public static void bindEnabledState(Node target, TextField... fields) {
        // One listener is shared by all fields, so any edit re-evaluates every field.
        FieldsFilledListener listener = new FieldsFilledListener(fields, target);
        // The target keeps its current state until the first edit, because the check is not run at
        // bind time.
        for (TextField tf : fields) {
            tf.textProperty().addListener(listener);
        }
    }

    /**
     * Disables the table view's header row.
     * 
     * @param tableView a table view node
     */
    public static void hideTableHeader(TableView<?> tableView) {
        // Deferred because the header row exists only after the table skin is created on a later
        // pulse.
        Platform.runLater(new HideHeaderRunnable(tableView));
    }

    /**
     * Make the specified Pane draggable in X and Y.
     * 
     * @param handle The part of the Pane that should be used to initiate the Drag action.
     * @param node The Pane to drag.
     */
    public static void makeDraggable(Node handle, Pane node) {
        // Press and drag handlers share this state so each drag step measures from the last
        // recorded point.
        DragState state = new DragState();

        handle.setOnMousePressed(new DragStartHandler(state));

        handle.setOnMouseDragged(new DragHandler(state, node));
    }

}

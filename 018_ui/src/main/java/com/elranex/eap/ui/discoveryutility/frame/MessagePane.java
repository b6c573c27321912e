/*
 * Draws a dialog over the window with a title bar, a wrapped message and a row of buttons chosen
 * by MessageType, inside a stack pane that starts hidden. show and hide switch its visibility and
 * blur or unblur the pane registered in EffectHost. The drag handlers and focus tasks read and
 * write the package-private box, buttons and drag offsets.
 */
package com.elranex.eap.ui.discoveryutility.frame;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

/**
 * A modal pop-up pane for displaying messages to the user, with a title, message text and buttons.
 *
 * @see com.elranex.eap.ui.discoveryutility.frame.EffectHost
 */
public class MessagePane extends StackPane {

    private MainPane mainPane;
    /**
     * Package-private so DragMoveHandler can reposition it.
     */
    BorderPane box;
    private HBox titleBox;
    private HBox contentBox;
    private HBox buttonBox;

    private Label titleLabel;
    private Label messageLabel;
    /**
     * okButton and noButton are package-private so the focus tasks can reach them.
     */
    Button okButton;
    private Button yesButton;
    Button noButton;

    /**
     * Pointer offset inside the title bar at the last press, written by DragStartHandler and read
     * by DragMoveHandler.
     */
    double dragStartX;
    double dragStartY;

    public MessagePane(MainPane mainPane) {

        this.mainPane = mainPane;

        setVisible(false);

        box = new BorderPane();
        titleBox = new HBox();
        titleBox.setAlignment(Pos.CENTER_LEFT);
        contentBox = new HBox();
        contentBox.setAlignment(Pos.CENTER);
        buttonBox = new HBox();
        buttonBox.setAlignment(Pos.CENTER);

        box.setTop(titleBox);
        box.setCenter(contentBox);
        box.setBottom(buttonBox);

        getChildren().add(box);

        setId("msg-pane");
        box.setId("msg-box");
        contentBox.setId("msg-box-pane");
        titleBox.setId("msg-box-title");
        buttonBox.setId("msg-box-button");

        // Caps the box size so the enclosing stack pane centers a small dialog rather than
        // stretching it to fill.
        box.setMaxHeight(150);
        box.setMaxWidth(280);

        titleLabel = new Label("Discovery Utility");
        messageLabel = new Label("N/A");
        messageLabel.setWrapText(true);

        titleBox.getChildren().add(titleLabel);
        contentBox.getChildren().add(messageLabel);

        okButton = new Button("OK");
        yesButton = new Button("Yes");
        noButton = new Button("No");

        // The title bar is used to drag the message box around
        titleBox.setOnMousePressed(new DragStartHandler(this));
        titleBox.setOnMouseDragged(new DragMoveHandler(this));

    }

    /**
     * Restores the default message and button texts, but clears the title to null instead of
     * setting the constructor's text.
     */
    public void reset() {
        titleLabel.setText(null);
        messageLabel.setText("N/A");
        okButton.setText("OK");
        yesButton.setText("Yes");
        noButton.setText("No");
    }

    /**
     * Removes the blur from the EffectHost main pane, which MainPane registers as its tool bar.
     */
    public void hide() {
        EffectHost.getMainPane().setEffect(null);
        setVisible(false);
    }

    public void show() {
        EffectHost.getMainPane().setEffect(new GaussianBlur(4.0));
        setVisible(true);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
    }

    public void setType(MessageType type) {
        // Old buttons are cleared first. Focus is requested through runLater so it happens after
        // this call, once the new buttons are in the box.
        ObservableList<Node> children = buttonBox.getChildren();
        children.clear();
        switch (type) {
            case INFORMING:
                children.add(okButton);
                // Set focus to the 'OK' button
                Platform.runLater(new FocusOkTask(this));
                break;
            case CONFIRMATION:
                // CONFIRMATION has no break, so it falls into default and also focuses No. WAITING
                // shows no buttons but still posts the No-focus task.
                children.addAll(yesButton, noButton);
            default:
                // Set focus to the 'No' button
                Platform.runLater(new FocusNoTask(this));
                break;
        }
    }

    /**
     * Hides all buttons.
     */
    public void hideButtons() {
        // Only visibility changes, so the HBox still lays out the hidden buttons and keeps their
        // space.
        okButton.setVisible(false);
        yesButton.setVisible(false);
        noButton.setVisible(false);
    }

    /**
     * Shows all buttons again.
     */
    public void showButtons() {
        okButton.setVisible(true);
        yesButton.setVisible(true);
        noButton.setVisible(true);
    }

    public void setButtonHandlers(EventHandler<ActionEvent> handler) {
        // addEventHandler adds without replacing, so each call stacks another handler on every
        // button. These run alongside any onAction handler set below.
        noButton.addEventHandler(ActionEvent.ACTION, handler);
        yesButton.addEventHandler(ActionEvent.ACTION, handler);
        okButton.addEventHandler(ActionEvent.ACTION, handler);
    }

    public void setOkHandler(EventHandler<ActionEvent> handler) {
        // setOnAction replaces the earlier onAction handler, unlike setButtonHandlers.
        okButton.setOnAction(handler);
    }

    public void setYesHandler(EventHandler<ActionEvent> handler) {
        yesButton.setOnAction(handler);
    }

    public void setNoHandler(EventHandler<ActionEvent> handler) {
        noButton.setOnAction(handler);
    }

}

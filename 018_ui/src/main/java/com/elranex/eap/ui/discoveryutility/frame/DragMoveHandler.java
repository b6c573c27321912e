/*
 * Moves the message box while its title bar is dragged, keeping the pointer at the offset recorded
 * when the press began.
 */
package com.elranex.eap.ui.discoveryutility.frame;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class DragMoveHandler implements EventHandler<MouseEvent> {

    
    final MessagePane pane;

    DragMoveHandler(MessagePane pane) {
        this.pane = pane;
    }

    @Override
    public void handle(MouseEvent event) {
        // For example, a press 30 px into the title bar with the pointer at scene x 200 puts the
        // box's left edge at 170.
        pane.box.setLayoutX(event.getSceneX() - pane.dragStartX);
        pane.box.setLayoutY(event.getSceneY() - pane.dragStartY);
    }

}

/*
 * Records where the pointer was pressed inside the title bar, in the bar's own coordinates, so
 * DragMoveHandler can keep that offset while moving.
 */
package com.elranex.eap.ui.discoveryutility.frame;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class DragStartHandler implements EventHandler<MouseEvent> {


    final MessagePane pane;

    DragStartHandler(MessagePane pane) {
        this.pane = pane;
    }

    @Override
    public void handle(MouseEvent event) {
        pane.dragStartX = event.getX();
        pane.dragStartY = event.getY();
    }

}

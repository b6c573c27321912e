/*
 * On mouse press, stores the pointer's scene coordinates in the shared DragState, so DragHandler
 * measures the first drag step from the press point.
 */
package com.elranex.eap.ui.discoveryutility.util;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

final class DragStartHandler implements EventHandler<MouseEvent> {
    final DragState state;

    DragStartHandler(DragState state) {
        this.state = state;
    }
    
    @Override
    public void handle(MouseEvent mouseEvent) {
        state.startPoint.set(new Point2D(mouseEvent.getSceneX(), mouseEvent
                    .getSceneY()));
    }

}

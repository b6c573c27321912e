/*
 * Moves a pane by the pointer's movement since the previous mouse event, checking each axis
 * against the header pane's size, and then stores the current pointer position in the shared
 * DragState for the next event.
 */
package com.elranex.eap.ui.discoveryutility.util;

import com.elranex.eap.ui.discoveryutility.frame.EffectHost;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

final class DragHandler implements EventHandler<MouseEvent> {
    final DragState state;
    final Pane node;

    DragHandler(DragState state, Pane node) {
        this.state = state;
        this.node = node;
    }
    
    @Override
    public void handle(MouseEvent mouseEvent) {
        // Deltas are measured from the last press or drag event, e.g. a start of (100,50) and a
        // pointer at (110,45) give (10,-5).
        double deltaX = mouseEvent.getSceneX() - state.startPoint.get().getX();
        double deltaY = mouseEvent.getSceneY() - state.startPoint.get().getY();

        double newX = node.getLayoutX() + deltaX;
        double newY = node.getLayoutY() + deltaY;

        double header_width = EffectHost.getHeaderPane().getWidth();
        double header_height = EffectHost.getHeaderPane().getHeight();

        // Each axis moves only if its new value stays between 0 and the header's size minus the
        // pane's size plus 300, e.g. header width 1000 and pane width 400 allow x from 0 to 900.
        if(newX >= 0 && newX <= header_width - node.getWidth() + 300) {
            node.setLayoutX(newX);
        }
        if(newY >= 0 && newY <= header_height - node.getHeight() + 300){
            node.setLayoutY(newY);
        }

        state.startPoint.set(new Point2D(mouseEvent.getSceneX(), mouseEvent
                    .getSceneY()));
    }

}

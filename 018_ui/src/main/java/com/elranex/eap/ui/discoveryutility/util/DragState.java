/*
 * Holds the last mouse point, in scene coordinates, shared by one handle's press and drag
 * handlers.
 */
package com.elranex.eap.ui.discoveryutility.util;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;

final class DragState {
    public ObjectProperty<Point2D> startPoint = new SimpleObjectProperty<Point2D>();
}

package com.elranex.eap.ui.discoveryutility.frame;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * A hidden overlay layer that fades in with a centered child and fades out again.
 */
public class ContentPanel extends Pane {

    /**
     * Creates a hidden modal dimmer.
     */
    public ContentPanel() {
        setId("ModalDimmer");
        setVisible(false);
    }

    /**
     * Calls this when a pane/dialog should come up.
     * 
     * @param newChildNode new node to be added
     */
    public void showWithFade(Region newChildNode) {
        // Children accumulate until hideWithFade finishes, so repeated shows stack nodes.
        getChildren().add(newChildNode);
        // Opacity starts at 0 before the layer is made visible, so it does not flash at full
        // opacity.
        setOpacity(0);
        setVisible(true);
        // Caching is on only while the animation runs; the finishing handler turns it off.
        setCache(true);

        // center inner region
        double width = getWidth();
        double height = getHeight();
        double innerWidth = newChildNode.getPrefWidth();
        double innerHeight = newChildNode.getPrefHeight();
        // The child is centered by its preferred size, not its actual size. For example, a
        // 300-wide child in an 800-wide layer gets layoutX 250; the position is negative if the
        // child is larger than the layer.
        newChildNode.setLayoutX((width - innerWidth) / 2);
        newChildNode.setLayoutY((height - innerHeight) / 2);

        // dimmer fade in
        new Timeline(
                new KeyFrame(Duration.seconds(0.5),
                        new ClearCacheHandler(this, this),
                        new KeyValue(opacityProperty(), 1, Interpolator.EASE_BOTH))
             ).play();
    }

    /**
     * Hides the layer with fading out effect.<br>
     * It clears all children after animation.
     */
    public void hideWithFade() {
        // Visibility and children are cleared only when the 0.5 s fade ends, so a show called
        // during the fade is wiped out.
        new Timeline(
                new KeyFrame(Duration.seconds(0.5),
                        new HideDimmerHandler(this, this),
                        new KeyValue(opacityProperty(), 0, Interpolator.EASE_BOTH))
            ).play();
    }

}

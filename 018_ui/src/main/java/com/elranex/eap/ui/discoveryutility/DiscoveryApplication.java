/*
 * Builds and shows the discovery window as a JavaFX application. launchApp starts the toolkit,
 * which constructs this class and calls start on the JavaFX thread, and stop runs when the
 * application exits. start sizes the stage from WindowConfig, places a MainPane in a styled scene,
 * and sets the icon and the localized title; stop hands the context path held in SessionHolder
 * back to PortChecker.
 */
package com.elranex.eap.ui.discoveryutility;

import com.elranex.eap.i18n.Localizer;
import com.elranex.eap.ui.Launcher;
import com.elranex.eap.ui.discoveryutility.config.WindowConfig;
import com.elranex.eap.ui.discoveryutility.store.SessionHolder;
import com.elranex.eap.ui.discoveryutility.frame.MainPane;
import com.elranex.eap.util.port.PortChecker;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryApplication extends Application {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final Localizer messages = Localizer.forClass(DiscoveryApplication.class);


    /**
     * With no class argument, launch() infers the Application subclass from its caller, so this
     * call must stay inside DiscoveryApplication; it blocks until the application exits.
     */
    public static void launchApp() {
        launch();
    }// launchApp()

    @Override
    public void start(Stage stage) throws Exception {
        MainPane mainPane = new MainPane();

        stage.setMinHeight(WindowConfig.minHeight);
        stage.setMinWidth(WindowConfig.minWidth);

        Scene scene = new Scene(mainPane, WindowConfig.width, WindowConfig.height);
        scene.getStylesheets().add(this.getClass().getResource("/stylesheets/eap.css").toExternalForm());
        scene.setFill(Color.TRANSPARENT);

        stage.setScene(scene);
        stage.setResizable(true);

        Image image = new Image(Launcher.class.getResourceAsStream("/images/discover.png"));
        stage.getIcons().add(image);
        stage.setTitle(messages.getMessage("discover.window.title"));

        stage.show();
    }// start()

    @Override
    public void stop() throws Exception {
        // Release what was acquired at startup.
        PortChecker.release(SessionHolder.getContextPath());
        super.stop();
    }// stop()
}// class DiscoveryApplication

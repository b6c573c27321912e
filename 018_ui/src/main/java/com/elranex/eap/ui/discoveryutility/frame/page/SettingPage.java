/*
 * Shows a fixed panel for adopting one access point: it displays the AP's status, model, IP and
 * MAC, and collects a hostname, username and password. The constructor registers the page with
 * EffectHost under the AP's MAC, builds the form, then wires the events. Apply or Enter validates
 * the hostname and rechecks the AP in ApRepository. When the AP is free, Apply is disabled and
 * adoption starts: a pending setting is stored, a model update is queued and an adopt event is
 * published on a background thread. Status changes come back through updateApStatus, which
 * re-enables Apply once a final outcome arrives.
 */
package com.elranex.eap.ui.discoveryutility.frame.page;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.Authentication;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.i18n.Localizer;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.ui.discoveryutility.store.ApRepository;
import com.elranex.eap.ui.discoveryutility.util.ConfigBuilder;
import com.elranex.eap.ui.discoveryutility.util.FieldBinder;
import com.elranex.eap.ui.discoveryutility.frame.AlertDialogs;
import com.elranex.eap.ui.discoveryutility.frame.EffectHost;
import com.elranex.eap.ui.discoveryutility.messaging.MessageQueue;
import com.elranex.eap.ui.discoveryutility.messaging.MessageType;
import com.elranex.eap.ui.discoveryutility.messaging.QueuedMessage;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APSetting;
import com.elranex.eap.ui.discoveryutility.model.APStatus;
import com.elranex.eap.util.validation.HostnameValidator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingPage extends Pane {

    final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final Localizer bundle = Localizer.forClass(SettingPage.class);

    private TitledPane pane;
    private TextField usernameField;
    private PasswordField passwordField;
    private TextField setInformIpField;
    Label statusValue;
    APModel ap;
    Button apply;
    private Button cancel;

    /**
     * Keeps adopt-event publishing off the JavaFX application thread; being single-threaded,
     * repeated adopt requests from this page are published one at a time in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Registers under the AP's MAC before building; initLayout must run before bindEvents because
     * bindEvents attaches handlers to the controls initLayout creates.
     */
    public SettingPage(APModel ap) {
        this.ap = ap;
        EffectHost.putSettingPage(ap.getMac(), this);
        initLayout();
        bindEvents();
    }

    private void initLayout() {
        setId("page-setting");
        TitledPane pane = new TitledPane();
        this.pane = pane;
        pane.setId("page-setting");
        pane.setText(bundle.getMessage("setting.window.title"));

        ColumnConstraints labelConstrains = new ColumnConstraints();
        labelConstrains.setHalignment(HPos.RIGHT);
        ColumnConstraints valueConstrains = new ColumnConstraints();
        valueConstrains.setHalignment(HPos.LEFT);
        // Two-column form: labels are right-aligned in column 0 and values left-aligned in column
        // 1, with rows 0 to 6 holding status, model, IP, MAC, hostname, username and password.
        GridPane formPane = new GridPane();
        formPane.setAlignment(Pos.CENTER);
        formPane.setVgap(20);
        formPane.setHgap(40);
        formPane.getColumnConstraints().add(labelConstrains);
        formPane.getColumnConstraints().add(valueConstrains);

        formPane.add(new Label(bundle.getMessage("setting.label.status")), 0, 0);
        // Starts from the status of the APModel passed to the constructor; later changes arrive
        // through updateApStatus.
        statusValue = new Label(ap.getStatus());
        statusValue.setTextFill(Color.RED);
        formPane.add(statusValue, 1, 0);

        formPane.add(new Label(bundle.getMessage("setting.label.model")), 0, 1);
        formPane.add(new Label(ap.getModel()), 1, 1);

        formPane.add(new Label(bundle.getMessage("setting.label.ip")), 0, 2);
        formPane.add(new Label(ap.getIp()), 1, 2);

        formPane.add(new Label(bundle.getMessage("setting.label.mac")), 0, 3);
        formPane.add(new Label(ap.getMac()), 1, 3);

        formPane.add(new Label(bundle.getMessage("setting.label.hostname")), 0, 4);
        setInformIpField = new TextField();
        setInformIpField.setPrefWidth(200);
        formPane.add(setInformIpField, 1, 4);

        formPane.add(new Label(bundle.getMessage("setting.label.username")), 0, 5);
        usernameField = new TextField();
        formPane.add(usernameField, 1, 5);

        formPane.add(new Label(bundle.getMessage("setting.label.password")), 0, 6);
        passwordField = new PasswordField();
        formPane.add(passwordField, 1, 6);

        HBox buttonPane = new HBox();
        buttonPane.setSpacing(50);
        apply = new Button(bundle.getMessage("g.apply"));
        cancel = new Button(bundle.getMessage("g.cancel"));
        apply.setPrefWidth(75);
        cancel.setPrefWidth(75);
        buttonPane.getChildren().addAll(apply, cancel);

        AnchorPane mainPane = new AnchorPane();

        // The form is pinned 40 px from the left and 30 px from the top, and the button row 130 px
        // from the left and 30 px from the bottom, inside the 480 by 460 panel set below.
        AnchorPane.setBottomAnchor(buttonPane, 30.0);
        AnchorPane.setLeftAnchor(buttonPane, 130.0);
        AnchorPane.setLeftAnchor(formPane, 40.0);
        AnchorPane.setTopAnchor(formPane, 30.0);
        mainPane.getChildren().addAll( formPane, buttonPane);

        pane.setContent(mainPane);
        // No collapse control or animation, so the form stays visible the whole time.
        pane.setAnimated(false);
        pane.setCollapsible(false);
        pane.setPrefHeight(460);
        pane.setPrefWidth(480);
        super.getChildren().addAll(pane);

    }

    private void bindEvents() {
        FieldBinder.makeDraggable(pane, this);
        FieldBinder.requestFocusLater(setInformIpField);

        FieldBinder.limitTextLength(setInformIpField, 79);
        FieldBinder.limitTextLength(usernameField, 64);
        FieldBinder.limitTextLength(passwordField, 64);
        pane.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                // Enter obeys the same gate as the Apply button, so it cannot start a second
                // adoption while Apply is disabled; consuming the event stops it reaching other
                // handlers.
                if (keyEvent.getCode() == KeyCode.ENTER && !apply.isDisabled()) {
                    SettingPage.this.submit();
                    keyEvent.consume();
                }
            }
        });
        // Apply starts disabled; besides the binding below, updateApStatus re-enables it after a
        // final adopt or setting outcome.
        apply.setDisable(true);
        FieldBinder.bindEnabledState(apply, setInformIpField, usernameField, passwordField);
        apply.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                submit();
            }
        });

        cancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // Cancel hides the modal dimmer and drops this page's EffectHost entry for the
                // MAC; nothing is sent to the device.
                EffectHost.getModalDimmer().hideWithFade();
                EffectHost.removeSettingPage(ap.getMac());
            }
        });

        // The Pane reports the panel's preferred 480 by 460 size, so its parent sizes it to fit
        // the panel.
        super.setPrefWidth(pane.getPrefWidth());
        super.setPrefHeight(pane.getPrefHeight());

    }

    /**
     * The hostname is checked first, so an invalid value never reaches the repository lookup or
     * changes any state.
     */
    final void submit() {
        String host = setInformIpField.getText();
        if(!HostnameValidator.isValid(host)) {
            AlertDialogs.setMessageText(bundle.getMessage("setting.window.title"));
            AlertDialogs.showInfo(bundle.getMessage("setting.error.invalidHostname"));
            return;
        }

        // Looks the AP up again by MAC, so the checks below see the repository's current entry
        // rather than the one the page was opened with.
        APModel ap = ApRepository.getAp(this.ap.getMac());

        if(ap == null) {
            AlertDialogs.setMessageText(bundle.getMessage("setting.window.title"));
            AlertDialogs.showInfo(bundle.getMessage("g.error.apUnreachable"));
        } else if (ap.isConfiguring()) {
            AlertDialogs.setMessageText(bundle.getMessage("setting.window.title"));
            AlertDialogs.showInfo(bundle.getMessage("g.error.adopt"));
        } else {
            // Disabled before adopting so that neither Apply nor Enter can submit again until
            // updateApStatus sees a final status.
            apply.setDisable(true);
            adoptAp();
        }

    }

    private void adoptAp() {
        String username = usernameField.getText();
        String password = passwordField.getText();

        // The credentials come from the form, while the IP and MAC come from the page's own
        // APModel.
        final Authentication authentication = new Authentication();
        authentication.setUserName(username);
        authentication.setPassword(password);
        authentication.setIp(this.ap.getIp());
        authentication.setMac(this.ap.getMac());

        EapConfigBody config = ConfigBuilder.createConfigBody(setInformIpField.getText());
        APSetting apSetting = new APSetting(config, APStatus.PENDING);
        // The pending setting is stored before the reachability check, so it is recorded even when
        // the device turns out to be unreachable.
        ApRepository.putSetting(this.ap.getMac(), apSetting);

        final String mac = this.ap.getMac();
        final APModel model = ApRepository.getAp(mac);
        final AbstractDevice device = DeviceContext.getDevice(mac);
        // Adoption needs all three: a repository entry, a registered device, and that device being
        // connected.
        if (model == null || device == null || device.isDisConnected()) {
            // device is null or device is offline
            logger.debug("No device for mac: " + mac);
            AlertDialogs.setMessageText(bundle.getMessage("setting.window.title"));
            AlertDialogs.showInfoWithHandler(bundle.getMessage("g.error.apUnreachable"), new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // The DELETE message for this MAC is queued only after the user dismisses the
                    // dialog, and it carries the model, which may be null here.
                    QueuedMessage message = new QueuedMessage(mac, MessageType.DELETE, model);
                    try {
                        MessageQueue.enqueue(message);
                    } catch (InterruptedException e) {
                        logger.error("Exception: ", e);
                    }
                }
            });
        } else {
            // device is connected, do adopt
            updateApStatus(APStatus.ADOPTING.getName());
            // The label change above is posted to the FX thread through updateApStatus; the
            // model's own status is set here before the model is queued as an UPDATE.
            model.setStatus(APStatus.ADOPTING.getName());
            QueuedMessage message = new QueuedMessage(mac,MessageType.UPDATE, model);
            // enqueue can be interrupted while waiting; the interruption is logged and the adopt
            // event below is still published.
            try {
                MessageQueue.enqueue(message);
            } catch (InterruptedException e) {
                logger.error("Exception: ", e);
            }
            // Publishing runs on the page's executor, so the JavaFX thread returns at once.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    NetEventUtil.publish(EventType.EVENT_ADOPT, Authentication.class, authentication, model.getMac());
                }
            });
        }
    }

    /**
     * Safe to call from any thread, because the UI work is posted with Platform.runLater. For
     * example, ADOPT_FAIL or SETTING_SUCCEED re-enable Apply, while ADOPTING leaves it unchanged;
     * the text is painted red for every status.
     */
    public void updateApStatus(final String status) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                statusValue.setText(status);
                statusValue.setTextFill(Color.RED);
                if (status.equals(APStatus.ADOPT_FAIL.getName()) ||
                        status.equals(APStatus.ADOPT_TIMEOUT.getName()) || status.equals(APStatus.SETTING_FAIL.getName())
                        || status.equals(APStatus.SETTING_SUCCEED.getName())) {
                    apply.setDisable(false);
                }
            }
        });
    }

}

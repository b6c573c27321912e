/*
 * JavaFX pane for applying one inform host and one set of credentials to a list of APs in a single
 * batch. The constructor builds either a form or, if ApRegistry is already busy, a status view.
 * Applying the form validates the host, swaps in the status view and starts a background
 * coordinator thread. That thread seeds ApRegistry, hands each AP to a pool as an AdoptApTask,
 * polls until nothing is connecting or adopting, and retries failed APs up to a configured count.
 * ApRegistry's static properties and lock are shared state: the coordinator and pool threads write
 * them, and the status view listens to them and updates itself through Platform.runLater.
 */
package com.elranex.eap.ui.discoveryutility.frame.page;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.concurrent.manage.ThreadResourceManage;
import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.Authentication;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.i18n.Localizer;
import com.elranex.eap.ui.discoveryutility.frame.AlertDialogs;
import com.elranex.eap.ui.discoveryutility.frame.EffectHost;
import com.elranex.eap.ui.discoveryutility.messaging.MessageQueue;
import com.elranex.eap.ui.discoveryutility.messaging.MessageType;
import com.elranex.eap.ui.discoveryutility.messaging.QueuedMessage;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APSetting;
import com.elranex.eap.ui.discoveryutility.model.APStatus;
import com.elranex.eap.ui.discoveryutility.store.ApRegistry;
import com.elranex.eap.ui.discoveryutility.store.ApRepository;
import com.elranex.eap.ui.discoveryutility.util.ConfigBuilder;
import com.elranex.eap.ui.discoveryutility.util.FieldBinder;
import com.elranex.eap.util.validation.HostnameValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Popup page shown over a modal dimmer; both Cancel buttons close it by fading the dimmer out.
 */
public class BatchSettingPage extends Pane {
    /**
     * Package-private, so AdoptApTask can log through its page reference from pool threads.
     */
    final Logger logger = LoggerFactory.getLogger(getClass());
    final Localizer messages = Localizer.forClass(BatchSettingPage.class);
    private TitledPane pane;
    private TextField usernameField;
    private PasswordField passwordField;
    /**
     * Created only by initSettingPane, so it stays null while the page shows the status view.
     */
    private TextField setInformIpField;

    private TitledPane mainPane;
    private AnchorPane statusPane;
    private AnchorPane settingPane;
    /**
     * The label and the text area are rebuilt on each initStatusPane call; the registry listeners
     * write into them.
     */
    Label progressValLabel;
    TextArea output;

    /**
     * Copied in the constructor, so later changes to the caller's list do not reach the batch; its
     * size becomes the batch total.
     */
    List<APModel> apList;


    /**
     * initMainPane must run first, because initFieldLimits reads settingPane and pane, which it
     * sets.
     */
    public BatchSettingPage(List<APModel> apList) {
        this.apList = new ArrayList<>(apList);
        this.initMainPane();
        this.initFieldLimits();
    }

    private void initMainPane() {
        mainPane = new TitledPane();
        pane = mainPane;
        mainPane.setText(messages.getMessage("batch.window.title"));
        mainPane.setAnimated(false);
        mainPane.setCollapsible(false);

        mainPane.setPrefHeight(410.0);
        mainPane.setPrefWidth(480.0);

        // When a batch is already running, the page only attaches to its progress, so a second
        // batch cannot be started from a new page.
        if (ApRegistry.isBusy()) {
            initStatusPane(0);
            mainPane.setContent(statusPane);
        } else {
            initSettingPane();
            mainPane.setContent(settingPane);
        }

        getChildren().addAll(mainPane);

        // Dragging the titled pane moves this whole page.
        FieldBinder.makeDraggable(pane, this);
    }

    /**
     * A non-zero progressVal means a new batch of that many APs, e.g. 5 gives the label "0/5" and
     * empty output. Zero means attaching to a running batch, so the current registry texts are
     * copied in.
     */
    private void initStatusPane(int progressVal) {
        statusPane = new AnchorPane();

        HBox hbox1 = new HBox();
        hbox1.setSpacing(30);
        Label finishLabel = new Label(messages.getMessage("batch.label.finish"));
        progressValLabel = new Label();
        hbox1.getChildren().addAll(finishLabel, progressValLabel);
        output = new TextArea();
        output.setEditable(false);
        output.setFocusTraversable(false);
        output.setPrefWidth(420);
        output.setPrefRowCount(12);
        output.setWrapText(true);
        if (progressVal != 0) {
            progressValLabel.setText(formatProgress(0, progressVal));
            output.setText("");
        } else {
            progressValLabel.setText(ApRegistry.statusText.getValue());
            output.setText(ApRegistry.outputText.getValue());
        }

        // The registry texts are changed from background threads, so each change is applied to the
        // controls on the FX thread.
        ApRegistry.outputText.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, final String newValue) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        output.setText(newValue);
                    }
                });
            }
        });


        ApRegistry.statusText.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, final String newValue) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        progressValLabel.setText(newValue);
                    }
                });
            }
        });


        HBox hbox2 = new HBox();
        final Button cancelButton = new Button(messages.getMessage("g.cancel"));
        cancelButton.setPrefWidth(75);
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent arg0) {
                EffectHost.getModalDimmer().hideWithFade();
            }
        });
        hbox2.setSpacing(50);
        hbox2.getChildren().addAll(cancelButton);

        // Cancel stays disabled while the registry is busy and becomes usable when the batch
        // clears the busy flag.
        ApRegistry.busy.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, final Boolean newValue) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        cancelButton.setDisable(newValue);
                    }
                });
            }
        });

        // Sets the initial state, because the listener only reacts to later changes.
        cancelButton.setDisable(ApRegistry.isBusy());

        AnchorPane.setLeftAnchor(hbox1, 20d);
        AnchorPane.setTopAnchor(hbox1, 30d);

        AnchorPane.setLeftAnchor(output, 20d);
        AnchorPane.setTopAnchor(output, 60d);

        AnchorPane.setBottomAnchor(hbox2, 30d);
        AnchorPane.setRightAnchor(hbox2, 20d);

        statusPane.getChildren().addAll(hbox1, output, hbox2);
    }


    private void initSettingPane() {

        // The label column is right-aligned and the field column left-aligned, so labels sit flush
        // against their fields.
        ColumnConstraints leftCol = new ColumnConstraints();
        leftCol.setHalignment(HPos.RIGHT);
        ColumnConstraints rightCol = new ColumnConstraints();
        rightCol.setHalignment(HPos.LEFT);

        GridPane grid = new GridPane();
        grid.setAlignment(Pos.CENTER);
        grid.setVgap(20);
        grid.setHgap(40);
        grid.getColumnConstraints().add(leftCol);
        grid.getColumnConstraints().add(rightCol);

        Label informIp = new Label(messages.getMessage("setting.label.hostname"));
        grid.add(informIp, 0, 0);
        setInformIpField = new TextField();
        setInformIpField.setPrefWidth(200);
        grid.add(setInformIpField, 1, 0);

        Label username = new Label(messages.getMessage("setting.label.username"));
        grid.add(username, 0, 1);

        usernameField = new TextField();
        grid.add(usernameField, 1, 1);
        Label password = new Label(messages.getMessage("setting.label.password"));
        grid.add(password, 0, 2);

        passwordField = new PasswordField();

        grid.add(passwordField, 1, 2);


        HBox hbox = new HBox();
        hbox.setSpacing(50);
        Button applyButton = new Button(messages.getMessage("g.apply"));
        applyButton.setPrefWidth(75);
        Button cancelButton = new Button(messages.getMessage("g.cancel"));
        cancelButton.setPrefWidth(75);
        // Apply starts disabled; FieldBinder then ties its enabled state to the host, username and
        // password fields.
        applyButton.setDisable(true);
        FieldBinder.bindEnabledState(applyButton, setInformIpField, usernameField, passwordField);
        applyButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent arg0) {
                startBatchAdopt(applyButton);
            }
        });
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent arg0) {
                EffectHost.getModalDimmer().hideWithFade();
            }
        });
        hbox.getChildren().addAll(applyButton, cancelButton);

        settingPane = new AnchorPane();

        AnchorPane.setBottomAnchor(hbox, 30d);
        AnchorPane.setLeftAnchor(hbox, 130d);
        AnchorPane.setLeftAnchor(grid, 40d);
        AnchorPane.setTopAnchor(grid, 30d);
        settingPane.getChildren().addAll(grid, hbox);

        // Enter starts the batch the same way Apply does, but only while Apply is enabled; the
        // event is consumed so it goes no further.
        settingPane.setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent keyEvent) {
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    if (!applyButton.isDisabled()) {
                        startBatchAdopt(applyButton);
                        keyEvent.consume();
                    }
                }
            }
        });
    }

    /**
     * Runs on the FX thread. A bad host or an empty ApRepository shows an info dialog and leaves
     * the form in place. Otherwise Apply is disabled before the view switches, so the batch cannot
     * start twice.
     */
    private void startBatchAdopt(final Button applyButton) {
        final String informIp = setInformIpField.getText();
        if (!HostnameValidator.isValid(informIp)) {
            AlertDialogs.setMessageText(messages.getMessage("batch.window.title"));
            AlertDialogs.showInfo(messages.getMessage("setting.error.invalidHostname"));
            return;
        }

        if (ApRepository.getApMap().isEmpty()) {
            AlertDialogs.setMessageText(messages.getMessage("batch.window.title"));
            AlertDialogs.showInfo(messages.getMessage("setting.error.noAp"));
            return;
        }

        applyButton.setDisable(true);
        // Passing the list size makes the status view start at "0/N" with empty output.
        initStatusPane(apList.size());
        mainPane.setContent(statusPane);
        startAdoptTask(usernameField.getText(), passwordField.getText(), informIp);
    }


    /**
     * Host input is capped at 79 characters and username and password at 64. The page's preferred
     * size is copied from the titled pane (480 by 410).
     */
    private void initFieldLimits() {
        // The status page never creates the setting fields, so they are set up only when the form
        // was built.
        if (settingPane != null) {
            FieldBinder.requestFocusLater(setInformIpField);
            FieldBinder.limitTextLength(setInformIpField, 79);

            FieldBinder.limitTextLength(usernameField, 64);
            FieldBinder.limitTextLength(passwordField, 64);
        }

        this.setPrefWidth(pane.getPrefWidth());
        this.setPrefHeight(pane.getPrefHeight());
    }


    /**
     * Reads the retry count on the calling thread. A missing or non-numeric property makes
     * Integer.valueOf throw here, before any thread starts. An empty list starts nothing.
     */
    private void startAdoptTask(final String username, final String password, final String informIp) {
        final int retryTimes = getRetryTimes();
        logger.debug("Do batch adopting, list size is " + apList.size());
        if (!CollectionUtils.isEmpty(apList)) {

            // The registry is checked again because another page may have started a batch.
            if (ApRegistry.isBusy()) {
                AlertDialogs.setMessageText(messages.getMessage("batch.window.title"));
                AlertDialogs.showInfo(messages.getMessage("setting.error.batchSetting"));
                return;
            }

            // A fresh single-thread executor runs the coordinator, so the sleeps and polling below
            // never block the FX thread.
            Executors.newSingleThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    final ExecutorService pool = ThreadResourceManage.tryGetThreadPool();
                    final Object lock = ApRegistry.getLock();
                    // With no pool, the alert is posted to the FX thread and the busy flag is
                    // never set.
                    if (null == pool) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialogs.setMessageText(messages.getMessage("batch.window.title"));
                                AlertDialogs.showInfo(messages.getMessage("setting.error.batchSys"));
                            }
                        });
                        return;
                    }

                    List<APModel> adoptingList;
                    List<String> macList;
                    int times = 0;
                    try {
                        // Setting busy and seeding the registry under the lock keeps other
                        // registry users from seeing a busy flag without entries.
                        synchronized (lock) {
                            ApRegistry.setBusy(true);
                            markAllAdopting(apList);
                        }
                        // first round adopts every AP, later rounds retry only the failed ones
                        while (times++ <= retryTimes) {
                            // Any round after the first ends the loop as soon as no registry entry
                            // is marked as failed.
                            if (times == 1 || hasFailedAp()) {
                                if (times == 1) {
                                    // The first round takes the just-seeded registry contents,
                                    // with their keys, rather than apList itself.
                                    adoptingList = new ArrayList<APModel>(ApRegistry.getApMap().values());
                                    macList = new ArrayList<String>(ApRegistry.getApMap().keySet());
                                } else {
                                    adoptingList = ApRegistry.getFailedAdopts();
                                    macList = ApRegistry.getFailedAdoptMacs();
                                }

                                logger.debug("the " + times + " times to batch adopt aps , remaining size is :" + adoptingList.size());
                                adoptAllAps(username, password, informIp, adoptingList, pool);

                                // The first one-second pause gives the submitted tasks time to
                                // start. The loop then waits in one-second steps while any of this
                                // round's devices is connecting or any registry entry is adopting.
                                try {
                                    Thread.sleep(1000);
                                    while (hasConnectingDevices(macList) || hasAdoptingAp()) {
                                        logger.debug("processing , please waiting...");
                                        Thread.sleep(1000);
                                    }
                                } catch (InterruptedException e) {
                                    logger.warn("exception .", e);
                                }
                            } else {
                                logger.debug("No batch adopting ap");
                                break;
                            }
                        }

                        // Each AP still marked failed after the last round is logged with its
                        // status and the current progress, then removed. Busy is cleared only when
                        // no entries remain.
                        synchronized (lock) {
                            adoptingList = ApRegistry.getFailedAdopts();
                            logger.debug("Clean adopt failed aps: " + adoptingList.size());
                            for (APModel ap : adoptingList) {
                                String mac = ap.getMac();
                                int progress = ApRegistry.getProgress();
                                int total = ApRegistry.getApMap().size();
                                ApRegistry.logBatchConfig(mac, ap.getStatus());
                                ApRegistry.logProgress(progress, total);
                                ApRegistry.removeAp(mac);
                            }
                            if (CollectionUtils.isEmpty(ApRegistry.getApMap())) {
                                ApRegistry.setBusy(false);
                            }
                        }
                    } catch (RuntimeException e) {
                        logger.error("Exception :", e);
                        synchronized (lock) {
                            // The keys are copied before removal because removeAp changes the map
                            // being walked.
                            for (String mac : new ArrayList<String>(ApRegistry.getApMap().keySet())) {
                                ApRegistry.removeAp(mac);
                            }
                            ApRegistry.setBusy(false);
                        }
                    } finally {
                        // The pool obtained from AdoptExecutors.acquire is released here, also after
                        // an exception. The early return on a null pool never acquired one.
                        ThreadResourceManage.releaseThreadPool();
                    }
                }
            });

        }
    }


    //runs in separate thread
    private void adoptAllAps(final String username, final String password, final String informIp, List<APModel> adoptingList, ExecutorService pool) {
        for (final APModel ap : adoptingList) {
            // Each AP is adopted on a pool thread, where its AdoptApTask calls adoptAp.
            pool.execute(new AdoptApTask(this, ap, username, password, informIp));
            try {
                if (getAdoptFrequency() > 0) {
                    TimeUnit.MILLISECONDS.sleep(getAdoptFrequency());
                }
            } catch (InterruptedException e) {
                logger.error("Exception :", e);
            }
        }
    }

    /**
     * Runs on a pool thread. When prepareAdopt accepts the AP, its registry entry is set to
     * adopting, an UPDATE message is queued and an adopt event carrying the credentials is
     * published for that MAC.
     */
    private void adoptAp(String mac, String ip, String username, String password, String informIp) {
        if (!prepareAdopt(mac, informIp)) {
            logger.debug("Check ap status not ok for mac: " + mac);
            return;
        }

        APModel apModel = ApRegistry.getAp(mac);

        apModel.setStatus(APStatus.ADOPTING.getName());
        QueuedMessage message = new QueuedMessage(apModel.getMac(), MessageType.UPDATE, apModel);
        try {
            MessageQueue.enqueue(message);

            Authentication authentication = new Authentication();
            authentication.setIp(ip);
            authentication.setMac(mac);
            authentication.setUserName(username);
            authentication.setPassword(password);
            NetEventUtil.publish(EventType.EVENT_ADOPT, Authentication.class, authentication, mac);
        } catch (InterruptedException e) {
            logger.error("Exception: ", e);
            //reset the status.
            synchronized (ApRegistry.getLock()) {
                ApRegistry.removeAp(mac);
                ApRepository.removeSetting(mac);
            }
        }
    }

    /**
     * Reloads the properties on each call and parses "batch.adopt.retry.times" as an integer.
     */
    private int getRetryTimes() {
        return Integer.valueOf(ConfigurationLoader.load("netty.properties")
                .getProperty("batch.adopt.retry.times"));
    }

    private int getAdoptFrequency() {
        return Integer.valueOf(ConfigurationLoader.load("netty.properties")
                .getProperty("batch.adopt.frequency"));
    }

    /**
     * Registry entries are copies, so marking them as adopting leaves the page's own list
     * unchanged. Progress is set to the list size, and the status text shows "0/N" from it.
     */
    private void markAllAdopting(List<APModel> apList) {
        for (APModel ap : apList) {
            APModel apModel = copyApModel(ap);
            apModel.setStatus(APStatus.ADOPTING.getName());
            ApRegistry.putAp(ap.getMac(), apModel);
        }
        ApRegistry.setProgress(this.apList.size());
        ApRegistry.appendOutput("end");
        ApRegistry.setStatusText(formatProgress(0, ApRegistry.getProgress()));
    }

    /**
     * Field-by-field copy of an AP model, including its status and selection flag.
     */
    private APModel copyApModel(APModel ap) {
        APModel apModel = new APModel(ap.getMac());
        apModel.setMac(ap.getMac());
        apModel.setIp(ap.getIp());
        apModel.setModel(ap.getModel());
        apModel.setVersion(ap.getVersion());
        apModel.setStatus(ap.getStatus());
        apModel.setSelected(ap.getSelected());
        return apModel;
    }


    //runs in separate thread
    private boolean prepareAdopt(String mac, String informIp) {
        AbstractDevice device = DeviceContext.getDevice(mac);
        APModel ap = ApRegistry.getAp(mac);
        String stateName = device == null ? "null" : device.getDeviceState().getState().name();
        logger.debug("Device for mac: " + mac + ", state is: " + stateName);
        // This is checked before isDeviceConnected, so a missing device never reaches the
        // connected branch.
        if (device == null || device.isDisConnected()) {
            QueuedMessage message = new QueuedMessage(mac, MessageType.DELETE, ap);
            try {
                MessageQueue.enqueue(message);
            } catch (InterruptedException e) {
                logger.error("Exception: ", e);
            }
            return false;
        }
        if (isDeviceConnected(mac)) {
            int progress = ApRegistry.getProgress();
            int total = ApRegistry.getApMap().size();
            ApRegistry.logBatchConfig(mac, messages.getMessage("g.error.adopt"));
            ApRegistry.logProgress(progress, total);
            // Removal takes the registry lock because the coordinator thread also removes entries.
            synchronized (ApRegistry.getLock()) {
                ApRegistry.removeAp(mac);
            }
            return false;
        }
        EapConfigBody settingBody = ConfigBuilder.createConfigBody(informIp);
        ApRepository.putSetting(mac, new APSetting(settingBody, APStatus.PENDING));
        return true;
    }


    /**
     * Limited to the MACs of the current round, unlike the two registry scans below.
     */
    final boolean hasConnectingDevices(List<String> macList) {
        return DeviceContext.existConnectingDevice(macList);
    }

    /**
     * Scans every registry entry; true as soon as one is adopting, false for an empty registry.
     */
    final boolean hasAdoptingAp() {
        for (Map.Entry<String, APModel> entry : ApRegistry.getApMap().entrySet()) {
            if (entry.getValue().isAdopting()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every registry entry; true as soon as one has failed adoption, false for an empty
     * registry.
     */
    final boolean hasFailedAp() {
        for (Map.Entry<String, APModel> entry : ApRegistry.getApMap().entrySet()) {
            if (entry.getValue().isAdoptFailed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A device unknown to DeviceContext counts as not connected.
     */
    private boolean isDeviceConnected(String mac) {
        AbstractDevice device = DeviceContext.getDevice(mac);
        return device != null && device.isConnected();
    }


    /**
     * E.g. current 0 and total 5 give "0/5".
     */
    private String formatProgress(int current, int total) {
        return current + "/" + total;
    }

    /**
     * Carries the page reference so the pool thread can call the page's private adoptAp, which a
     * nested class may access. Each task handles exactly one AP.
     */
    static class AdoptApTask implements Runnable {
        final APModel ap;
        final String username;
        final String password;
        final String informIp;
        final BatchSettingPage page;

        AdoptApTask(BatchSettingPage page, APModel ap, String username, String password, String informIp) {
            this.page = page;
            this.ap = ap;
            this.username = username;
            this.password = password;
            this.informIp = informIp;
        }

        @Override
        public void run() {
            this.page.logger.debug("start to adopt mac: " + this.ap.getMac());
            // The MAC and IP are taken from the AP model given at submission, which in later
            // rounds comes from the registry's failed list.
            this.page.adoptAp(this.ap.getMac(), this.ap.getIp(), this.username, this.password, this.informIp);
        }
    }

}

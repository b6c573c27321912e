/*
 * Shows a draggable modal panel that adopts a list of access points in one batch. A form collects
 * an inform host, a username and a password, and submitting it swaps the panel to a progress view.
 * Batch state lives in the static BatchAPContext, so opening the panel while a batch is flagged
 * shows that shared progress and output instead of the form. On submit each AP is marked as
 * adopting and checked against DeviceContext. A background thread then publishes adopt events
 * through a shared pool, round after round, until no AP is left adopting or the retries from
 * netty.properties run out.
 */
package com.elranex.eap.ui.discoveryutility.frame.page;

import com.elranex.eap.concurrent.manage.ThreadResourceManage;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.Authentication;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.i18n.Localizer;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.ui.discoveryutility.context.BatchAPContext;
import com.elranex.eap.ui.discoveryutility.context.DiscoveredAPContext;
import com.elranex.eap.ui.discoveryutility.frame.FrameContext;
import com.elranex.eap.ui.discoveryutility.frame.Msg;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APSetting;
import com.elranex.eap.ui.discoveryutility.model.APStatus;
import com.elranex.eap.ui.discoveryutility.msgqueue.EventQueueManager;
import com.elranex.eap.ui.discoveryutility.msgqueue.MsgEvent;
import com.elranex.eap.ui.discoveryutility.msgqueue.UEventType;
import com.elranex.eap.ui.discoveryutility.utils.MessageUtils;
import com.elranex.eap.ui.discoveryutility.utils.Page;
import com.elranex.eap.util.validator.Validator;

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
import javafx.scene.Node;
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

public class BatchSettingPage extends Pane {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final Localizer messages = Localizer.forClass(BatchSettingPage.class);

    private TitledPane pane;

    private TextField usernameField;
    private PasswordField passwordField;
    private TextField setInformIpField;

    private TitledPane mainPane;

    private AnchorPane statusPane;
    private AnchorPane settingPane;

    private Label progressValLabel;
    private TextArea output;


    /**
     * Copy of the APs handed to the constructor; its size is the total in the progress counter,
     * and initBatchAPContext marks each of its entries as adopting.
     */
    private List<APModel> apList;

    public BatchSettingPage(List<APModel> aps) {
        this.apList = new ArrayList<>(aps);
        // build must run before init, because init reads settingPane and pane, which only build
        // assigns.
        build();
        init();
    }

    private void build() {
        mainPane = new TitledPane();
        // pane and mainPane hold the same TitledPane; init takes this page's preferred size from
        // it, and it is the node passed to Page.makeDraggable.
        pane = mainPane;
        mainPane.setText(messages.getMessage("batch.window.title"));
        mainPane.setAnimated(false);
        mainPane.setCollapsible(false);
        mainPane.setPrefHeight(410);
        mainPane.setPrefWidth(480);
        // When a batch is already flagged, the page opens on the status view rather than the form,
        // so a second window shows the running batch.
        if (BatchAPContext.isBatchSetting()) {
            buildStatusPage(0);
            mainPane.setContent(statusPane);
        } else {
            buildSettingPage();
            mainPane.setContent(settingPane);
        }

        getChildren().addAll(mainPane);
        BatchSettingPage page = this;
        Page.makeDraggable(pane, page);
    }

    /**
     * A nonzero apNum means a fresh batch: the counter starts at "0/apNum" (5 APs give "0/5") and
     * the output is cleared. Zero means reopening during a batch, so the current shared processing
     * and output strings are copied in.
     */
    private void buildStatusPage(int apNum) {
        statusPane = new AnchorPane();
        HBox progressBox = new HBox();
        progressBox.setSpacing(30);

        Label progressLabel = new Label(messages.getMessage("batch.label.finish"));
        progressValLabel = new Label();
        progressBox.getChildren().addAll(progressLabel, progressValLabel);

        output = new TextArea();
        output.setEditable(false);
        output.setFocusTraversable(false);
        output.setPrefWidth(420);
        output.setPrefRowCount(12);
        output.setWrapText(true);

        if (apNum != 0) {
            progressValLabel.setText(generateProcessing(0, apNum));
            output.setText("");
        } else {
            progressValLabel.setText(BatchAPContext.processing.getValue());
            output.setText(BatchAPContext.output.getValue());
        }

        // The context properties can change on background threads, so each listener posts the UI
        // update through Platform.runLater rather than touching the controls directly.
        BatchAPContext.output.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> arg0, String oldS, final String newStr) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        output.setText(newStr);
                    }
                });
            }
        });

        BatchAPContext.processing.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> arg0, String oldS, final String newStr) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        progressValLabel.setText(newStr);
                    }
                });
            }
        });

        HBox buttonBox = new HBox();

        final Button cancel = new Button(messages.getMessage("g.cancel"));
        cancel.setPrefWidth(75);
        cancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                FrameContext.getModalDimmerPane().hideModalMessage();
            }
        });

        buttonBox.setSpacing(50);
        buttonBox.getChildren().addAll(cancel);
        // Cancel follows batchSetting after construction (disabled while it is true), but its
        // first state below comes from isBatchAdopting.
        BatchAPContext.batchSetting.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean t1) {
                cancel.setDisable(t1);
            }
        });
        cancel.setDisable(BatchAPContext.isBatchAdopting());

        AnchorPane.setLeftAnchor(progressBox, 20.0);
        AnchorPane.setTopAnchor(progressBox, 30.0);

        AnchorPane.setLeftAnchor(output, 20.0);
        AnchorPane.setTopAnchor(output, 60.0);

        AnchorPane.setBottomAnchor(buttonBox, 30.0);
        AnchorPane.setRightAnchor(buttonBox, 20.0);

        statusPane.getChildren().addAll(progressBox, output, buttonBox);
    }

    /**
     * Builds the two-column form: right-aligned labels on the left, with the host, username and
     * password fields on the right.
     */
    private void buildSettingPage() {

        ColumnConstraints leftColumnConstraints = new ColumnConstraints();
        leftColumnConstraints.setHalignment(HPos.RIGHT);
        ColumnConstraints rightColumnConstraints = new ColumnConstraints();
        rightColumnConstraints.setHalignment(HPos.LEFT);

        GridPane pane = new GridPane();
        pane.setAlignment(Pos.CENTER);
        pane.setVgap(20);
        pane.setHgap(40);
        pane.getColumnConstraints().add(leftColumnConstraints);
        pane.getColumnConstraints().add(rightColumnConstraints);

        Label setInformIp = new Label(messages.getMessage("setting.label.hostname"));
        pane.add(setInformIp, 0, 0);
        setInformIpField = new TextField();
        setInformIpField.setPrefWidth(200);
        pane.add(setInformIpField, 1, 0);

        Label username = new Label(messages.getMessage("setting.label.username"));
        pane.add(username, 0, 1);
        usernameField = new TextField();
        pane.add(usernameField, 1, 1);

        Label password = new Label(messages.getMessage("setting.label.password"));
        pane.add(password, 0, 2);
        passwordField = new PasswordField();
        pane.add(passwordField, 1, 2);

        HBox buttonBox = new HBox();
        buttonBox.setSpacing(50);


        final Button apply = new Button(messages.getMessage("g.apply"));
        apply.setPrefWidth(75);
        final Button cancel = new Button(messages.getMessage("g.cancel"));
        cancel.setPrefWidth(75);

        //进入页面先disable 掉apply按钮，当hostname、username和password都不为空时，enable如下保存按钮
        apply.setDisable(true);

        Page.disableWhileAnyFieldNull(apply, setInformIpField, usernameField, passwordField);

        apply.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                doSubmit(apply);
            }
        });

        cancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                FrameContext.getModalDimmerPane().hideModalMessage();
            }
        });

        buttonBox.getChildren().addAll(apply, cancel);

        settingPane = new AnchorPane();


        AnchorPane.setBottomAnchor(buttonBox, 30.0);
        AnchorPane.setLeftAnchor(buttonBox, 130.0);

        AnchorPane.setLeftAnchor(pane, 40.0);
        AnchorPane.setTopAnchor(pane, 30.0);

        settingPane.getChildren().addAll(pane, buttonBox);
        // Enter anywhere in the form acts like Apply, but only while Apply is enabled; consuming
        // the event keeps the key from reaching other handlers.
        settingPane.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(final KeyEvent keyEvent) {
                {
                    if (keyEvent.getCode() == KeyCode.ENTER && !apply.isDisabled()) {
                        doSubmit(apply);
                        keyEvent.consume();
                    }
                }
            }
        });
    }

    /**
     * Stops with a popup if the host fails Validator.validatorIpDomain or if no AP at all has been
     * discovered. Otherwise it disables Apply, shows a status view counted against apList, and
     * starts the batch.
     */
    private void doSubmit(Button apply) {
        if (!Validator.validatorIpDomain(setInformIpField.getText())) {
            Msg.setTitle(messages.getMessage("batch.window.title"));
            Msg.pop(messages.getMessage("setting.error.invalidHostname"));
            return;
        }

        if (DiscoveredAPContext.getApMap().isEmpty()) {
            Msg.setTitle(messages.getMessage("batch.window.title"));
            Msg.pop(messages.getMessage("setting.error.noAp"));
            return;
        }

        // Apply is disabled before the batch starts, so a second click or Enter cannot submit
        // again.
        apply.setDisable(true);
        buildStatusPage(apList.size());
        mainPane.setContent(statusPane);
        batchAdoptAp(usernameField.getText(), passwordField.getText(), setInformIpField.getText());
    }

    /**
     * Only the form mode creates settingPane, so focus and the 64-character limits on username and
     * password apply only then.
     */
    private void init() {
        if (settingPane != null) {
            Page.focusNode(setInformIpField);
            Page.limitTextField(usernameField, 64);
            Page.limitTextField(passwordField, 64);
        }
        // The page takes the titled pane's preferred size, 480 by 410.
        this.setPrefWidth(pane.getPrefWidth());
        this.setPrefHeight(pane.getPrefHeight());
    }

    /**
     * 批量纳管ap
     *
     * @param username
     * @param password
     * @param informIp
     */
    private void batchAdoptAp(String username, String password, String informIp) {

        // The retry count is parsed with Integer.valueOf before any state changes, so a
        // non-numeric property throws here and leaves the context untouched.
        final int retryTimes = getAdoptRetryTimes();

        // One settings object is built from the inform host and shared by every connected AP in
        // checkBatchAPContext.
        EapConfigBody configBody = MessageUtils.initEapConfig(informIp);
        APSetting apSetting = new APSetting(configBody, APStatus.PENDING);
        logger.info("Do batch adopting...");
        // With an empty list the method returns without touching the context or starting a thread.
        if (!CollectionUtils.isEmpty(apList)) {
            //已经在执行了就忽略
            if (BatchAPContext.isBatchAdopting()) {
                logger.info("Is batch adopting...");
                return;
            }
            // Both flags are set before the worker starts, but the worker's finally clears only
            // batchAdopting.
            BatchAPContext.setBatchAdopting(true);
            BatchAPContext.setBatchSetting(true);
            // Order matters: initBatchAPContext fills the context map, and checkBatchAPContext
            // then prunes it.
            initBatchAPContext(apList);
            checkBatchAPContext(apSetting);

            // The loop runs on its own thread, so the UI thread returns at once while the batch
            // goes on.
            ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
            singleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Without a pool, the adopting flag is cleared and nothing is sent; the pool
                    // is released only after a successful get.
                    ExecutorService pool = ThreadResourceManage.tryGetThreadPool();
                    if (null == pool) {
                        BatchAPContext.setBatchAdopting(false);
                        return;
                    }

                    try {
                        int cur = 0;
                        // cur starts at 0 and the test is cur <= retryTimes, so there are up to
                        // retryTimes + 1 rounds; retryTimes 2 gives rounds 1, 2 and 3. Each round
                        // re-reads the context map, so APs removed since the last round are not
                        // sent again.
                        while (cur <= retryTimes) {
                            cur++;
                            if (existBatchAdoptingAp()) {

                                // Snapshots of the map's values and keys keep this round's publish
                                // list and wait list fixed while other threads change the map.
                                List<APModel> aps = new ArrayList<>(BatchAPContext.getApMap().values());
                                List<String> apMacList = new ArrayList<>(BatchAPContext.getApMap().keySet());
                                logger.info("the " + cur + " times to batch adopt aps , remaining size is :"
                                        + aps.size());
                                doBatchAdopt(username, password, aps, pool);
                                try {
                                    // The round waits one second, then polls once a second while
                                    // DeviceContext reports any of this round's MACs as still
                                    // connecting; only then can the next round begin.
                                    Thread.sleep(1000);
                                    while (existAdoptUnfinishedAP(apMacList)) {
                                        logger.debug("processing , please waiting...");
                                        Thread.sleep(1000);
                                    }
                                } catch (InterruptedException e) {
                                    logger.warn("exception .", e);
                                }
                            } else {
                                logger.info("No batch adopting ap");
                                break;
                            }
                        }
                    } finally {
                        ThreadResourceManage.releaseThreadPool();
                        BatchAPContext.setBatchAdopting(false);
                    }
                }
            });

        }
    }

    /**
     * 纳管ap
     *
     * @param username
     * @param password
     */
    private void doBatchAdopt(final String username, final String password, List<APModel> aps, ExecutorService batchAdoptExecutor) {
        for (final APModel ap : aps) {
            batchAdoptExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    logger.info("start to adopt mac: " + ap.getMac());
                    doAdoptAp(ap.getMac(), ap.getIp(), username, password);
                }
            });

            try {
                int adoptFrequency = getAdoptFrequency();
                if (adoptFrequency > 0) {
                    TimeUnit.MILLISECONDS.sleep(getAdoptFrequency());
                }
            } catch (InterruptedException e) {
                logger.error("Exception :", e);
            }
        }
    }

    /**
     * Packs the credentials into an Authentication and publishes EVENT_ADOPT with the MAC as key;
     * this method waits for no result.
     */
    private void doAdoptAp(String mac, String ip, String username, String password) {
        Authentication authentication = new Authentication();
        authentication.setIp(ip);
        authentication.setMac(mac);
        authentication.setUserName(username);
        authentication.setPassword(password);
        NetEventUtil.publish(EventType.EVENT_ADOPT, Authentication.class, authentication, mac);
    }

    /**
     * netty.properties is reloaded on every call.
     */
    private int getAdoptRetryTimes() {
        Configuration configuration = ConfigurationLoader.load("netty.properties");
        return Integer.valueOf(configuration.getProperty("batch.adopt.retry.times"));
    }

    /**
     * Also reloads netty.properties on every call; batch pacing calls this twice per AP.
     */
    private int getAdoptFrequency() {
        Configuration configuration = ConfigurationLoader.load("netty.properties");
        return Integer.valueOf(configuration.getProperty("batch.adopt.frequency"));
    }

    /**
     * Collects the APs flagged as selected from the discovered map, in the map's iteration order.
     */
    private List<APModel> getSelectedAps() {
        List<APModel> list = new ArrayList<>();
        Map<String, APModel> apMap = DiscoveredAPContext.getApMap();
        for (Map.Entry<String, APModel> entry : apMap.entrySet()) {
            APModel ap = entry.getValue();
            if (ap.getSelected()) {
                list.add(ap);
            }
        }
        return list;
    }

    /**
     * Marks each AP ADOPTING, registers it in the context under its MAC and queues an UPDATE
     * MsgEvent. An interrupted offer is only logged, and that AP stays registered. Afterwards the
     * total is apList.size(), the output is reset to "end" and the progress to "0/total".
     */
    private void initBatchAPContext(List<APModel> aps) {
        for (APModel ap : aps) {
            ap.setStatus(APStatus.ADOPTING.getName());
            BatchAPContext.addAp(ap.getMac(), ap);
            MsgEvent msg = new MsgEvent(ap.getMac(), UEventType.UPDATE, ap);
            try {
                EventQueueManager.offerMsg(msg);
            } catch (InterruptedException e) {
                logger.error("Exception: ", e);
            }
        }
        BatchAPContext.setTotalAp(apList.size());
        BatchAPContext.setOutput("end");
        BatchAPContext.setProcessing(generateProcessing(0, BatchAPContext.getTotalAp()));
    }

    /**
     * Sorts the batch into three cases. If DeviceContext reports the MAC connected, an error line
     * and a progress update are written and the AP leaves the batch. If the device is missing or
     * disconnected, a DELETE event is queued but the AP stays in the map. In any other state the
     * shared apSetting is saved for that MAC in DiscoveredAPContext.
     */
    private void checkBatchAPContext(APSetting apSetting) {
        for (Map.Entry<String, APModel> entry : BatchAPContext.getApMap().entrySet()) {
            String mac = entry.getKey();
            APModel ap = entry.getValue();
            AbstractDevice device = DeviceContext.getDevice(mac);
            if (device == null || device.isDisConnected() || isDeviceConfiguring(mac)) {
                if (isDeviceConfiguring(mac)) {
                    int totalNum = BatchAPContext.getTotalAp();
                    // currentNum is read before removeAp, so it still counts the AP being dropped.
                    int currentNum = BatchAPContext.getApMap().size();
                    BatchAPContext.updateOutput(mac, messages.getMessage("g.error.adopt"));
                    BatchAPContext.updateProcessing(totalNum, currentNum);
                    //当设备正在纳管时, 直接从面板中删除
                    BatchAPContext.removeAp(mac);
                } else {
                    MsgEvent msg = new MsgEvent(mac, UEventType.DELETE, ap);
                    try {
                        EventQueueManager.offerMsg(msg);
                    } catch (InterruptedException e) {
                        logger.error("Exception: ", e);
                    }
                }
            } else {
                //设备已连接, 将apSetting保存在 DiscoveredAPContext中
                DiscoveredAPContext.saveSetting(mac, apSetting);
            }
        }
    }

    /**
     * True while DeviceContext reports any of the given MACs as connecting; the wait loop polls
     * this.
     */
    private boolean existAdoptUnfinishedAP(List<String> apMacList) {
        return DeviceContext.existConnectingDevice(apMacList);
    }


    /**
     * Returns at the first AP whose isAdopting is true; an empty map gives false, which ends the
     * retry loop.
     */
    private boolean existBatchAdoptingAp() {
        for (Map.Entry<String, APModel> entry : BatchAPContext.getApMap().entrySet()) {
            if (entry.getValue().isAdopting()) {
                return true;
            }
        }
        return false;
    }

    /**
     * "Configuring" here means DeviceContext knows the MAC and reports it connected; an unknown
     * MAC gives false.
     */
    private boolean isDeviceConfiguring(String mac) {
        AbstractDevice device = DeviceContext.getDevice(mac);
        if (device != null && device.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Formats the counter as current/total, so (3, 10) gives "3/10".
     */
    private String generateProcessing(int current, int total) {
        return current + "/" + total;
    }
}

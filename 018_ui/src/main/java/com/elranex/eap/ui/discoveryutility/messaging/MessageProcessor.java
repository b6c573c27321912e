package com.elranex.eap.ui.discoveryutility.messaging;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.ui.discoveryutility.store.ApRegistry;
import com.elranex.eap.ui.discoveryutility.store.ApRepository;
import com.elranex.eap.ui.discoveryutility.frame.EffectHost;
import com.elranex.eap.ui.discoveryutility.frame.page.DiscoveryPage;
import com.elranex.eap.ui.discoveryutility.frame.page.SettingPage;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APStatus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * The class of message processor reads message from message queue, processes and sends to page
 *
 */
public class MessageProcessor implements Runnable {

    /**
     * Reads the shared static MessageQueue forever and applies each message to the AP stores, the
     * open pages and any running batch setting.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * This single-thread executor is never used by the methods shown here.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void run() {

        // The loop never exits; an interrupt is logged and the loop carries on, so the thread has
        // to be stopped from outside.
        while (true) {

            try {
                // 1. poll ap info from queue until a message arrives
                QueuedMessage message;
                // Each dequeue waits up to 500 ms, so an empty queue repeats the wait rather than
                // returning null to handleMessage.
                do {
                    message = MessageQueue.dequeue();
                } while (message == null);
                // 2. process by message type.
                handleMessage(message);

            } catch (InterruptedException e) {
                logger.error("Poll message error.", e);
            }

            // The property is read and parsed twice per loop; a missing or non-numeric value
            // throws NumberFormatException and ends run().
            if (getMsgQueueDelay() > 0) {
                try {
                    // 3. sleep in milliseconds and continue next loop.
                    Thread.sleep(getMsgQueueDelay());
                } catch (InterruptedException e) {
                    logger.error("Process message error.", e);
                }
            }
        }
    }

    /**
     * Reads msg.queue.delay from netty.properties on every call, so a changed value applies on the
     * next loop, for example 100 gives a 100 ms pause after each message.
     */
    private int getMsgQueueDelay() {
        return Integer.valueOf(ConfigurationLoader.load("netty.properties").getProperty("msg.queue.delay"));
    }

    /**
     * The log line calls model.getStatus(), so every message must carry a non-null model,
     * including DELETE and PENDING_TIMEOUT.
     */
    private void handleMessage(QueuedMessage message) {
        APModel model = message.getModel();
        String mac = message.getMac();
        logger.debug("Receive " + message.getType().name() + " message from mac: " + mac + ", ap status is " + model.getStatus());
        switch (message.getType()) {
            case DISCOVER:
            case UPDATE:
                saveApModel(mac, model); // save
                refreshDiscoveryTable(); // refresh the table at the left of the home page
                // Reads the status back from the repository after the save, so the page shows the
                // stored model even when it differs from the incoming one.
                refreshPageStatus(mac, ApRepository.getAp(mac).getStatus());
                batchUpdate(model); // batch update status if neccessary
                break;
            case DELETE:
                removeApModel(mac); // remove
                model.setStatus(APStatus.AP_UNREACHABLE.getName());
                refreshDiscoveryTable(); // refresh the table at the left of the home page
                refreshPageStatus(mac, APStatus.AP_UNREACHABLE.getName());
                batchUpdate(model); // batch update status if neccessary
                break;
            case PENDING_TIMEOUT:
                removeApModel(mac); // remove
                // Only the message's own model is marked unreachable; it is not put back into
                // either store.
                model.setStatus(APStatus.AP_UNREACHABLE.getName());
                // refresh the table at the left of the home page
                refreshDiscoveryTable();
                // Unlike DELETE, a pending timeout does not touch the batch setting progress.
                refreshPageStatus(mac, APStatus.AP_UNREACHABLE.getName());
                break;
        }
    }

    private void refreshDiscoveryTable() {
        DiscoveryPage discoveryPage = EffectHost.getDiscoveryPage();
        if (discoveryPage != null && discoveryPage.getDiscoveryController() != null) {
            discoveryPage.getDiscoveryController().configureApTable();
        }
    }

    private void refreshPageStatus(String mac, String status) {
        SettingPage settingPage = EffectHost.getSettingPage(mac);
        if (settingPage != null) {
            settingPage.updateApStatus(status);
        }
    }

    /**
     * A null model leaves the repository and its schedule unchanged.
     */
    private void saveApModel(String mac, APModel model) {
        if (model == null) {
            return;
        }
        // 1. store the model
        ApRepository.putAp(mac, model);

        // 2. schedule the stored model for update
        ApRepository.scheduleAddOrUpdate(ApRepository.getAp(model.getMac()));
    }

    /**
     * Whatever removeAp returns, including null for an unknown mac, is passed on to
     * scheduleRemove.
     */
    private void removeApModel(String mac) {
        // remove the model and schedule its removal
        ApRepository.scheduleRemove(ApRepository.removeAp(mac));
    }

    // when batch setting, save ui status updated and send it to logger and mainface status bar
    private void batchUpdate(APModel model) {
        // Checked once outside the lock and again inside, so a batch that ends meanwhile only logs
        // and resets busy.
        if (ApRegistry.isBusy()) {
            synchronized (ApRegistry.getLock()) {
                logger.debug("Update batch process for mac: " + model.getMac() + ", is batch setting :" + ApRegistry.isBusy() + ", status: " + model.getStatus());
                String mac = model.getMac();
                // only items that take part in the batch setting
                if (ApRegistry.getAp(mac) != null) {
                    // no number plus for pending status
                    if (model.isPending()) {
                        // Returns before the empty check, so a pending status never ends the
                        // batch.
                        return;
                    }
                    // don't remove the item unfinished on the batch setting controller
                    if (model.isStatusFinished()) {
                        // A failed adoption keeps the AP in the registry with its failed status,
                        // so the batch stays busy until that entry is removed some other way.
                        if (model.isAdoptFailed()) {
                            ApRegistry.getAp(mac).setStatus(model.getStatus());
                        } else {
                            // Progress and total are read before removal, so total counts the
                            // finishing AP too, for example 3 left gives total 3.
                            int progress = ApRegistry.getProgress();
                            int total = ApRegistry.getApMap().size();
                            // send status to logger, increase progress, and display it on the mainface status bar
                            ApRegistry.logBatchConfig(mac, model.getStatus());
                            ApRegistry.logProgress(progress, total);
                            // remove finished ap
                            ApRegistry.removeAp(mac);
                        }
                    } else {
                        ApRegistry.getAp(mac).setStatus(model.getStatus());
                    }
                }
                // when ApRegistry is empty, stop working
                if (CollectionUtils.isEmpty(ApRegistry.getApMap())) {
                    ApRegistry.setBusy(false);
                }
            }
        }
    }
}

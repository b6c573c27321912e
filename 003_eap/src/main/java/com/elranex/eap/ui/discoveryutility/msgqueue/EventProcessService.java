/*
 * Drains the shared AP event queue on an endless loop and replays each event on one worker thread,
 * so context and GUI updates happen one at a time in arrival order. run() polls with a timeout and
 * hands each event it gets to the executor. process() then updates DiscoveredAPContext, refreshes
 * the discovery table and any open setting page for that MAC, and advances the batch progress held
 * in BatchAPContext. The listener classes fill the queue through EventQueueManager.offerMsg.
 */
package com.elranex.eap.ui.discoveryutility.msgqueue;

import com.elranex.eap.ui.discoveryutility.context.BatchAPContext;
import com.elranex.eap.ui.discoveryutility.context.DiscoveredAPContext;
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

public class EventProcessService implements Runnable {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * A single-thread executor runs tasks one after another in submission order, so two events for
   * the same MAC can never interleave.
   */
  private final ExecutorService pool = Executors.newSingleThreadExecutor();

  public void run() {
    // The loop has no exit: an interrupt during polling is logged and polling resumes.
    while (true) {
      try {
        MsgEvent event = EventQueueManager.pollMsg();
        // A null result means the 500 ms poll timed out with nothing queued.
        if (event == null) {
          continue;
        }
        pool.execute(new Runnable() {
          @Override
          public void run() {
            process(event);
          }
        });
      } catch (InterruptedException e) {
        logger.error("Poll message error.", e);
      }
    }
  }

  private void process(MsgEvent event) {
    APModel ap = event.getMsg();
    String mac = event.getMac();

    logger.debug("Receive " + event.getType().name() + " message from mac: " + mac + ", ap status is " + ap.getStatus());
    switch (event.getType()) {
      case DISCOVER:
      case UPDATE:
        addOrUpdateAp(mac, ap);

        renderDiscoveryPageIfNecessary();

        // The status is read back from the context after the store, so the setting page shows what
        // is now held for that MAC.
        renderSettingPageIfNecessary(mac, DiscoveredAPContext.getAp(mac).getStatus());

        updateBatchProcess(ap);

        break;
      case DELETE:
        deleteAp(mac);

        // The event's model is marked unreachable after removal, so the setting page and the batch
        // step see that status rather than its last one.
        ap.setStatus(APStatus.AP_UNREACHABLE.getName());

        renderDiscoveryPageIfNecessary();

        renderSettingPageIfNecessary(mac, APStatus.AP_UNREACHABLE.getName());

        updateBatchProcess(ap);

        break;
      default:
        break;
    }
  }


  private void renderDiscoveryPageIfNecessary() {
    DiscoveryPage discoveryPage = EffectHost.getDiscoveryPage();
    if (discoveryPage != null && discoveryPage.getDiscoveryController() != null) {
      discoveryPage.getDiscoveryController().configureApTable();
    }
  }

  private void renderSettingPageIfNecessary(String mac, String status) {
    SettingPage settingPage = EffectHost.getSettingPage(mac);
    if (settingPage != null) {
      settingPage.updateApStatus(status);
    }
  }

  private void addOrUpdateAp(String mac, APModel ap) {
    if (ap == null) {
      return;
    }
    DiscoveredAPContext.addAp(mac, ap);
    // Re-reads the model by ap.getMac(), not by the event's mac key.
    DiscoveredAPContext.saveOrUpdateApToList(DiscoveredAPContext.getAp(ap.getMac()));
  }

  private void deleteAp(String mac) {
    APModel model = DiscoveredAPContext.removeAp(mac);
    DiscoveredAPContext.removeApFromList(model);
  }

  private void updateBatchProcess(APModel ap) {
    if (BatchAPContext.isBatchSetting()) {
        logger.debug("Update batch process for mac: " + ap.getMac() + ", is batch setting :" + BatchAPContext.isBatchSetting()
                + ", status: " + ap.getStatus());
      String mac = ap.getMac();

      APModel apModel = BatchAPContext.getAp(mac);
      if (apModel != null) {
        if (ap.isStatusFinished()) {
          // Both counts are read before removeAp, so currentNum still includes this AP. For
          // example, with 5 total and 3 left including this one, updateProcessing gets (5, 3).
          int totalNum = BatchAPContext.getTotalAp();
          int currentNum = BatchAPContext.getApMap().size();
          BatchAPContext.updateOutput(mac, ap.getStatus());
          BatchAPContext.updateProcessing(totalNum, currentNum);
          BatchAPContext.removeAp(mac);
        } else {
          BatchAPContext.getAp(mac).setStatus(ap.getStatus());
        }
      }

      // Once every batch AP has finished, batch mode is switched off and later events skip this
      // step.
      if (CollectionUtils.isEmpty(BatchAPContext.getApMap())) {
        BatchAPContext.setBatchSetting(false);
      }
    }
  }

}

/*
 * Handles the cloud's downloadCKFw request, which starts a cloud key firmware download and, once
 * the download completes, an upgrade. The request is refused on a software controller, for
 * non-administrator accounts, and while server.upgrading is set. Otherwise the flag is set, the
 * download is started synchronously, and its code and message are returned at once. A background
 * thread then polls download progress each second, checks the firmware and runs the upgrade,
 * recording the outcome in server.upgradeResult. That thread clears server.upgrading in its
 * finally block, and the flag is also cleared here if the download cannot be started.
 */
package com.elranex.eap.monitor.cloud.cloudkey.handler;

import com.elranex.eap.monitor.cloud.clouduser.util.CloudUserLogUtil;
import com.elranex.eap.monitor.cloudkey.service.impl.UpgradeState;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonUtils;

import org.json.JSONObject;

class DownloadCkFwHandler implements CloudKeyHandler {
    public static final String METHOD_NAME = "downloadCKFw";
    final ScmpServer server;

    DownloadCkFwHandler(ScmpServer server) {
        this.server = server;
    }

    @Override
    public boolean isAsync() {
        // true makes ScmpServer.receiveData run this handler inline under the server lock, so the
        // method returns quickly and leaves the long work to its own thread.
        return true;
    }

    @Override
    public void handle(JSONObject jsonPacket, JSONObject responsePacket) {
        // A software controller gets only GENERAL_ERROR, with no message.
        if (CommonUtils.isSoftwareController()) {
            responsePacket.put(ScmpPacket.ERROR_CODE_KEY, ResErrorCode.GENERAL_ERROR.getCode());
            return;
        }

        if (!server.isAdminRequest(jsonPacket)) {
            responsePacket.put(ScmpPacket.ERROR_CODE_KEY, ResErrorCode.PERMISSION_DENIED.getCode());
            responsePacket.put(ScmpPacket.MSG_KEY, ResErrorCode.PERMISSION_DENIED.getMsg());
            return;
        }

        // This check and the set below run while receiveData holds the server lock, so two
        // downloadCKFw requests arriving through receiveData cannot both pass it.
        if (server.upgrading.get()) {
            ScmpServer.log.info("Upgrading cloud key remotely is already executing.");
            responsePacket.put(ScmpPacket.ERROR_CODE_KEY, ResErrorCode.CLOUD_KEY_UPGRADE_IN_PROGRESS.getCode());
            responsePacket.put(ScmpPacket.MSG_KEY, ResErrorCode.CLOUD_KEY_UPGRADE_IN_PROGRESS.getMsg());
            return;
        }
        server.upgrading.set(true);

        // The response to the cloud reflects only whether the download was started; later progress
        // and the final outcome are tracked in server.upgradeResult.
        OperationResponse downloadResponse = server.cloudKeyService.downloadCKFw(null, null);
        responsePacket.put(ScmpPacket.ERROR_CODE_KEY, downloadResponse.getErrorCode());
        responsePacket.put(ScmpPacket.MSG_KEY, downloadResponse.getMsg());

        // Download
        if (downloadResponse.getErrorCode() != ResErrorCode.SUCCESS.getCode()) {
            // Clearing the flag here lets a later request try again, since no background thread is
            // started to clear it.
            server.upgrading.set(false);
            return;
        }

        // Upgrade
        new Thread(() -> {
            ScmpServer.log.info("Task of remotely upgrading cloud key is started.");

            // Each run starts from SUCCESS, and the error paths below overwrite it.
            server.upgradeResult.set(ResErrorCode.SUCCESS);
            int progressPct = 0;
            try {
                // Download
                while (true) {
                    try {
                        // The one-second sleep paces the polling; an interrupt is only logged and
                        // polling carries on.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        ScmpServer.log.error(e.toString(), e);
                    }
                    OperationResponse progressResponse =
                            server.cloudKeyService.getCKFwDownloadProgress(null, null);

                    // Exception
                    if (progressResponse.getErrorCode() != ResErrorCode.SUCCESS.getCode()) {
                        server.upgradeResult
                                .set(ResErrorCode.fromCode(progressResponse.getErrorCode()));
                        break;
                    }

                    // Done
                    JSONObject resultJson = new JSONObject(String.valueOf(progressResponse.getResult()));
                    // getInt throws if progress is missing, which ends the task through the outer
                    // catch.
                    progressPct = resultJson.getInt("progress");
                    if (progressPct >= 100) {
                        break;
                    }

                    // Stop the task once the upgrade status has returned to idle.
                    OperationResponse upstatusResponse =
                            server.cloudKeyService.getCKUpgradeStatus(null, null);
                    // Exception
                    if (upstatusResponse.getErrorCode() != ResErrorCode.SUCCESS.getCode()) {
                        // A failed status query ends the task quietly: the final 15-second delay
                        // is skipped, but finally still clears upgrading.
                        return;
                    }

                    // Done
                    JSONObject uploadResultJson = new JSONObject(String.valueOf(upstatusResponse.getResult()));
                    int upgradeStatus = uploadResultJson.optInt("upgradeStatus");
                    if (upgradeStatus == UpgradeState.IDLE
                            .getValue()) {
                        ScmpServer.log.info("Download task of cloud key firmware is ended.");
                        return;
                    }
                }

                // The loop breaks with progress below 100 only after a failed progress query, so
                // this branch is the download failure path and upgradeResult already holds that
                // query's error code.
                if (progressPct < 100) {
                    ScmpServer.log.warn("Failed to download firmware of cloud key.");
                    if (server.upgradeResult.equals(ResErrorCode.SUCCESS)) {
                        server.upgradeResult.set(ResErrorCode.CLOUD_KEY_FW_DOWNLOAD_FAILED);
                    }
                } else {
                    // Upgrade
                    CloudUserLogUtil.recordUpgradeLog(server.getAccountName(jsonPacket));
                    OperationResponse checkResponse =
                            server.cloudKeyService.getCloudKeyUpgradeTime(false, false);
                    // A failing code from getCloudKeyUpgradeTime(false, false) stops the upgrade
                    // and is stored as upgradeResult.
                    if (checkResponse.getErrorCode() != ResErrorCode.SUCCESS.getCode()) {
                        ScmpServer.log.warn(
                                "Failed to check the illegality of firmware of cloud key:{}.",
                                ResErrorCode.fromCode(checkResponse.getErrorCode()));
                        server.upgradeResult.set(ResErrorCode.fromCode(checkResponse.getErrorCode()));
                    } else {
                        try {
                            Thread.sleep(15000);
                        } catch (InterruptedException e) {
                            ScmpServer.log.error(e.toString(), e);
                        }
                        OperationResponse upgradeResponse = server.cloudKeyService.cloudKeyUpgrade(true);
                        server.upgradeResult.set(ResErrorCode.fromCode(upgradeResponse.getErrorCode()));
                    }
                }

                // Delay before the task ends.
                try {
                    // upgrading stays set for 15 more seconds after the result is stored, so
                    // during that window a new downloadCKFw request is still refused as in
                    // progress.
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    ScmpServer.log.error(e.toString(), e);
                }
            } catch (Exception e) {
                ScmpServer.log.warn(e.toString(), e);
            } finally {
                ScmpServer.log.info("Task of remotely upgrading cloud key is ended.");
                server.upgrading.set(false);
            }
        }).start();
    }
}

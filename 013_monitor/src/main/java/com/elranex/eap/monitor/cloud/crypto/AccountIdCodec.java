package com.elranex.eap.monitor.cloud.crypto;

import com.elranex.eap.monitor.cloud.clouduser.util.CloudUserLogUtil;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.multicontrol.OperationResponse;

import org.json.JSONObject;

/**
 * Cloud account ids as stored and logged, and the private data store of a hardware controller.
 * The work is done by {@link CloudHelper}.
 */
public class AccountIdCodec {

    private AccountIdCodec() {
    }

    /**
     * The stored (encoded) form of an account id or device id.
     */
    public static String encrypt(String plainText) {
        return CloudHelper.encodeSecret(plainText);
    }

    /**
     * The account id or device id back from its stored form.
     */
    public static String decrypt(String cipherText) {
        return CloudHelper.decodeSecret(cipherText);
    }

    /**
     * The encoded account id under which a cloud user's name, sites and privileges are kept.
     */
    public static String decode(String accountId) {
        return CloudHelper.encodeSecret(accountId);
    }

    /**
     * Same as {@link #decode}.
     */
    public static String toUserName(String accountId) {
        return CloudHelper.encodeSecret(accountId);
    }

    /**
     * The account id in the RC4 form kept in the private data store.
     */
    public static String encodeStoredAccountId(String accountId) {
        return CloudHelper.encryptRc4(accountId);
    }

    /**
     * The account id back from its private data store form.
     */
    public static String decodeStoredAccountId(String stored) {
        return CloudHelper.decryptRc4(stored);
    }

    /**
     * The account id logged in on the cloudUserSessionId the request carries, or null when the
     * request has no session id or no account is logged in on it.
     */
    public static String getAccountId(JSONObject request) {
        String sessionId = request.optString("cloudUserSessionId");
        if (sessionId == null || sessionId.isEmpty()) {
            return null;
        }
        return CloudUserLogUtil.getAccountIdBySession(sessionId);
    }

    /**
     * The controller error code for an error code of the cloud.
     */
    public static int mapErrorCode(int cloudErrorCode) {
        return CloudHelper.toErrorCode(cloudErrorCode);
    }

    public static OperationResponse readPrivateData() {
        return CloudHelper.readPrivateData();
    }

    public static OperationResponse writePrivateData(String message) {
        return CloudHelper.writePrivateData(message);
    }

    public static OperationResponse clearPrivateData() {
        return CloudHelper.clearPrivateData();
    }

}

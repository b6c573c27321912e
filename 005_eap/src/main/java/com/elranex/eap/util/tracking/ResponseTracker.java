package com.elranex.eap.util.tracking;

/**
 * Waits for one reply per key within a tracked group, under the names the mesh code uses; the
 * state is kept by {@link StatusTracker}.
 */
public class ResponseTracker {

    /**
     * Marks the key as waiting for a reply.
     */
    public static void start(Integer groupId, String key) {
        StatusTracker.markWaiting(groupId, key);
    }

    /**
     * The key's state as StatusTracker.getStatus reports it (2 once the reply came, or when the
     * key is not tracked).
     */
    public static int getStatus(Integer groupId, String key) {
        return StatusTracker.getStatus(groupId, key);
    }

    /**
     * Stops tracking the key.
     */
    public static void clear(Integer groupId, String key) {
        StatusTracker.remove(groupId, key);
    }
}

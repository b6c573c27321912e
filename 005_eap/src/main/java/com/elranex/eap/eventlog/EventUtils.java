/*
 * Package-private class that declares no fields or methods and so holds no behaviour.
 */
package com.elranex.eap.eventlog;

class EventUtils {
}

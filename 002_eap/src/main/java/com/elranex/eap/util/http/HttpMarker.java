package com.elranex.eap.util.http;

/**
 * Empty package-private class.
 */
class HttpMarker {

}

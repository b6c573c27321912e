package com.elranex.eap.h.session;

/**
 * Empty package-private class with no members.
 */
class Placeholder {


}

/*
 * Declares an empty package-private class with no members.
 */
package com.elranex.eap.net.session;

class Placeholder {


}

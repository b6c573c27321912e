/*
 * Declares an empty package-private class with no members.
 */
package com.elranex.eap.start.service2;

class EmptyHolder {}

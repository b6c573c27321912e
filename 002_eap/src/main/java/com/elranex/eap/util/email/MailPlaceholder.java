/*
 * Empty package-private class with no fields or methods.
 */
package com.elranex.eap.util.email;

class MailPlaceholder {}

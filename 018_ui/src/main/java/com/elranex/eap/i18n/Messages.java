package com.elranex.eap.i18n;

/**
 * Localized messages for a class, read through {@link Localizer}. Set the language before the
 * first instance is created, because each bundle is loaded once in the language current then.
 */
public class Messages {

    private final Localizer localizer;

    private Messages(Localizer localizer) {
        this.localizer = localizer;
    }

    /**
     * Gets the messages of the code source that holds the class.
     */
    public static Messages forClass(Class clazz) {
        return new Messages(Localizer.forClass(clazz));
    }

    /**
     * Sets the current language by name, such as "en"; an unknown or null name selects English.
     */
    public static void setLanguage(String name) {
        Localizer.setLanguageByName(name);
    }

    /**
     * Gets the message for the key, or the key itself when no bundle has it.
     */
    public String getMessage(String key) {
        return localizer.getMessage(key);
    }

    /**
     * Gets the message for the key with its %s placeholders filled from args.
     */
    public String getMessage(String key, Object[] args) {
        return localizer.formatMessage(key, args);
    }

}

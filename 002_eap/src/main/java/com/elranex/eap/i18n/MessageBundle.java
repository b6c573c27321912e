/*
 * Reads localized messages once, when the bundle is built. The constructor picks a class loader,
 * asks Localizer for the current language and loads that language's file and the English file. get
 * then looks in the current language, then in English, then gives back the key.
 */
package com.elranex.eap.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 本地化消息资源: 从类所在代码源读取当前语言的 i18n/messages_&lt;语言代码&gt;.properties (UTF-8),
 * 缺少的KEY再从英文资源中查找.
 */
public class MessageBundle {

    private static final String RESOURCE_PREFIX = "i18n/messages_";

    private static final String RESOURCE_SUFFIX = ".properties";

    private final Properties messages;

    private final Properties fallback;

    /**
     * 加载ownerClass的类加载器中当前语言的消息资源.
     *
     * @param ownerClass 使用消息的类
     */
    public MessageBundle(Class ownerClass) {
        ClassLoader loader = ownerClass.getClassLoader();
        // A class loaded by the bootstrap loader reports a null loader, so the system loader is
        // used instead.
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        // The language is fixed here; a later change in Localizer does not affect an existing
        // bundle.
        Language language = Localizer.getLanguage();
        this.messages = load(loader, language);
        // For English both references point to the same Properties, so the English file is read
        // only once.
        this.fallback = language == Language.EN ? this.messages : load(loader, Language.EN);
    }

    private static Properties load(ClassLoader loader, Language language) {
        Properties properties = new Properties();
        String resource = RESOURCE_PREFIX + language.getCode() + RESOURCE_SUFFIX;
        try (InputStream in = loader.getResourceAsStream(resource)) {
            // A missing resource gives null here and leaves the Properties empty; it is not an
            // error.
            if (in != null) {
                // The reader is needed for UTF-8, because Properties.load on a raw stream would
                // decode ISO-8859-1.
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load message resource " + resource, e);
        }
        return properties;
    }

    /**
     * 获取消息, 两种资源中都没有时返回KEY本身.
     *
     * @param key 消息KEY
     * @return 消息
     */
    public String get(String key) {
        String message = messages.getProperty(key);
        if (message == null) {
            // If the key "menu.save" is in neither file, the result is "menu.save" itself.
            message = fallback.getProperty(key, key);
        }
        return message;
    }
}

package com.elranex.eap.i18n;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地化(多国语言)支持类
 *
 * <p>例如, 需要在com/test/Greeting类中使用多国语言功能, 则使用方式如下:
 <pre>
 Localizer localizer = Localizer.forClass(Greeting.class);
 String msg = localizer.getMessage("I18N_KEY_HELLO");
 </pre>
 */
public class Localizer {

    /** 当前语言 */
    private static Language language = Language.EN;

    /**
     * 设置当前语言
     */
    public static void setLanguage(Language l) {
        language = l;
    }

    /**
     * 根据名字设置当前语言
     */
    public static void setLanguageByName(String name) {
        setLanguage(Language.fromName(name));
    }

    /**
     * 获取当前语言
     */
    public static Language getLanguage() {
        return language;
    }

    /** 按类所在代码源路径缓存的实例 */
    private static Map<String, Localizer> instances = new HashMap<>();

    /**
     * 获取本地化资源访问器.
     *
     * @param clazz 对应的java类
     * @return 本地化资源访问器
     */
    public static Localizer forClass(Class clazz) {
        // The cache key is the location of the jar or directory the class was loaded from, so
        // every class from the same code source shares one instance and one bundle built for the
        // first class asked for.
        String path = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
        // The HashMap is not synchronized, so concurrent first calls may each build and store a
        // Localizer.
        Localizer localizer = instances.get(path);

        if (localizer != null) {
            return localizer;
        }

        localizer = new Localizer();
        localizer.ownerClass = clazz;

        // The instance is stored before loading, so if the bundle constructor throws, the cache
        // still holds an instance that tries again on its next getMessage.
        instances.put(path, localizer);
        localizer.ensureLoaded();

        return localizer;
    }

    private boolean loaded = false;
    private MessageBundle bundle = null;
    private Class ownerClass = null;

    /**
     * 确保本地化资源已加载, 如果未加载将执行本地化资源加载操作.
     */
    public void ensureLoaded() {
        if (loaded) {
            return;
        }
        bundle = new MessageBundle(ownerClass);
        // The flag is set only after the bundle is built, so a failed load is retried on the next
        // call.
        loaded = true;
    }

    /**
     * 获取本地化消息.
     *
     * @param message 消息KEY
     * @return 本地化消息
     */
    public String getMessage(String message) {
        ensureLoaded();
        return bundle.get(message);
    }

    /**
     * 获取本地化消息并格式化.
     *
     * @param pattern 消息KEY
     * @param args 传递给消息KEY中的参数
     * @return 格式化后的本地化消息
     */
    public String formatMessage(String pattern, Object... args) {
        // If the message has fewer placeholders than args, the extra args are ignored; if it has
        // more, String.format throws.
        return String.format(
            this.getMessage(pattern),
            args
        );
    }
}

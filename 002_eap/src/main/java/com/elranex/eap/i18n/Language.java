package com.elranex.eap.i18n;

/**
 * 支持的语言
 */
public enum Language {
    EN("en"),
    ZH("zh");

    /** 语言代码, 也是消息资源文件名的后缀 */
    private final String code;

    Language(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 根据名字(枚举名或语言代码, 不区分大小写, 如"en", "zh_CN")获取语言, 无法识别时返回EN.
     */
    public static Language fromName(String name) {
        if (name == null) {
            return EN;
        }
        String trimmed = name.trim();
        for (Language language : values()) {
            if (language.name().equalsIgnoreCase(trimmed) || language.code.equalsIgnoreCase(trimmed)) {
                return language;
            }
        }
        // A region suffix such as zh_CN or en-US selects the language of its first part.
        int separator = trimmed.indexOf('_') >= 0 ? trimmed.indexOf('_') : trimmed.indexOf('-');
        // separator > 0 skips a leading '_' or '-'; such input, like blanks or unknown names,
        // falls to EN. Example: "zh-TW" gives "zh", then ZH.
        if (separator > 0) {
            return fromName(trimmed.substring(0, separator));
        }
        return EN;
    }
}

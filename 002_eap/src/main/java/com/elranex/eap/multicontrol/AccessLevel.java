package com.elranex.eap.multicontrol;

import java.util.Locale;

/**
 * 请求入口的访问级别：控制器、热点、匿名。
 * The name, lowercased, is the last segment of the request path (/web/v1/controller, /hotspot,
 * /anon) and the "type" a file request names.
 */
public enum AccessLevel {

    /**
     * 控制器管理页面，需登录用户的权限
     */
    CONTROLLER,

    /**
     * 热点管理页面，需热点操作员的权限
     */
    HOTSPOT,

    /**
     * 匿名访问，不需任何权限
     */
    ANON;

    /**
     * The lowercase name, as in the request path.
     */
    public String getCode() {
        // Locale.ROOT keeps the code independent of the default locale; renaming a constant
        // changes its path segment.
        return name().toLowerCase(Locale.ROOT);
    }
}

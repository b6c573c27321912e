/*
 * Maps a page key from the getpage request parameter to a view name from a fixed table filled in
 * the instance initializer; an unknown or missing key yields null.
 */
package com.elranex.eap.web.user;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/user")
public class UserPage {
    private Map<String, String> pageMap = new HashMap<String, String>();
    {
        pageMap.put("admin", "user/admin");
        pageMap.put("userManage", "user/userManage");
        pageMap.put("userInfo", "user/userInfo");
        pageMap.put("roleManage", "user/roleManage");
        pageMap.put("csSetting", "system/csSetting");
    }

    @RequestMapping("/getpage")
    public String getPage(String page) {
        return pageMap.get(page);
    }
}

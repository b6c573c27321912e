/*
 * Resolves a short page key to a view name for the schedule screens and passes the optional
 * scheduleId to the view model.
 */
package com.elranex.eap.web.schedule;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/schedule")
public class SchedulePage {

    private Map<String, String> pageMap = new HashMap<String, String>();

    public SchedulePage() {
        pageMap.put("schedule", "schedule/schedule");
        pageMap.put("editSchedule", "schedule/editSchedule");
    }

    @RequestMapping("getpage")
    public String getPage(String page,
            @RequestParam(value = "scheduleId", required = false)
            String scheduleId, ModelMap mm) {
        mm.addAttribute("scheduleId", scheduleId);

        // Keys other than schedule and editSchedule map to null.
        return pageMap.get(page);
    }
}

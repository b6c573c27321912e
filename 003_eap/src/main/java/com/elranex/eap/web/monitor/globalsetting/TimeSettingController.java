/*
 * Handles the web requests for the device clock and for daylight-saving settings. Each save
 * endpoint loads the stored TimeSetting from the global-setting service, or starts a new one when
 * none exists. It copies only its own group of fields onto it and writes it back, so a clock save
 * and a daylight save keep each other's fields. The read endpoint splits the stored Date values
 * into the separate date, hour, minute and second fields the page form uses. getGmt asks the NTP
 * servers given in the request for the current time and stores nothing.
 */
package com.elranex.eap.web.monitor.globalsetting;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.TimeSetting;
import com.elranex.eap.domain.globalsetting.bean.Month;
import com.elranex.eap.domain.globalsetting.bean.RecurringTime;
import com.elranex.eap.domain.globalsetting.bean.WeekDay;
import com.elranex.eap.domain.globalsetting.bean.WeekNum;
import com.elranex.eap.monitor.globalsetting.service.GlobalSettingServiceI;
import com.elranex.eap.monitor.globalsetting.util.NtpUtil;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.validator.Validator;
import com.elranex.eap.web.monitor.globalsetting.pageinfo.TimeSettingInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/globalsetting")
public class TimeSettingController {


    @Autowired
    private GlobalSettingServiceI globalSettingService;

    /**
     * Tries the first NTP server and then the second, and returns the first time obtained. A
     * server that is null or empty is skipped, and one whose lookup throws is passed over for the
     * next. If neither gives a time, a failure result is returned. Example: first server empty,
     * second reachable, so index 0 is skipped and the time from index 1 is returned.
     */
    @RequestMapping(value = "getGmt", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult getGmt(TimeSetting entry){
        if(entry==null){
            return ConstVar.PARAM_ERROR_OR;
        }
        long time = 0;
        List<String> ntpServer = new ArrayList<>();
        ntpServer.add(entry.getNtpServerI());
        ntpServer.add(entry.getNtpServerII());
        // The bound of 2 matches the two entries added above, and either entry may be null.
        for (int i=0;i<2;i++){
            try {
                if(ntpServer.get(i) != null && !ntpServer.get(i).isEmpty() ){
                    time = NtpUtil.getNtpTime(ntpServer.get(i));
                    // Returning here means the second server is contacted only when the first is
                    // absent or fails.
                    return new OperationResult(true, null, time);
                }

            } catch (Exception e) {
                // try the next server
            }
        }

        return new OperationResult(false, "Unable to contract with ntp server.");
    }

    /**
     * Validation errors from the bound form are returned as one formatted message before anything
     * is read. The stored setting is loaded first so that the daylight-saving fields already on it
     * are kept.
     */
    @RequestMapping(value = "saveTimeSetting", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult saveTimeSetting(@Valid TimeSettingInfo entry, BindingResult br){
        if(br.getAllErrors()!=null && !br.getAllErrors().isEmpty()) {
            return new OperationResult(false, Validator.formatValidateErrorMessage(br.getAllErrors()));
        }

        TimeSetting setting = globalSettingService.getTimeSetting();
        if(setting==null){
            setting = new TimeSetting();
        }
        // Example: date "2020/03/05", hour 7, minute 4, second 9 gives "2020/03/05 7:4:9", which
        // parses because single digits are accepted for HH, mm and ss.
        String timeStr = entry.getDate()+" "+entry.getTimeH()+":"+entry.getTimeM()+":"+entry.getTimeS();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Strict parsing turns out-of-range values such as hour 25 or February 31 into a
        // ParseException instead of rolling them over into the next day or month. That exception
        // is reported below as an illegal format.
        format.setLenient(false);

        try {
            Date date = format.parse(timeStr);
            setting.setDateTime(date);
            setting.setNtpServerI(entry.getNtpServerI());
            setting.setNtpServerII(entry.getNtpServerII());
            setting.setTimeZone(entry.getTimeZone());
            // setDaylight saves the same setting object with 1 in place of 0.
            return globalSettingService.saveTimeSetting(setting,0, true);
        }catch (ParseException e){
            return new OperationResult(false, "Format of Date/Time is illegal.");
        }

    }
    
    /**
     * Returns null when nothing is stored. Otherwise it copies the stored fields into the page
     * form, leaving any group empty when its stored values are missing.
     */
    @RequestMapping(value = "getTimeSetting", method = RequestMethod.GET)
    @ResponseBody
    public TimeSettingInfo getTimeSetting(){
        TimeSetting setting = globalSettingService.getTimeSetting();
        if(setting==null){
            return null;
        }
        TimeSettingInfo entry = new TimeSettingInfo();

        entry.setNtpServerI(setting.getNtpServerI());
        entry.setNtpServerII(setting.getNtpServerII());
        entry.setTimeZone(setting.getTimeZone());
        // Spaces between the time parts let one split give exactly four pieces. Example:
        // 2020-03-05 07:04:09 formats as "2020/03/05 07 04 09", which gives date "2020/03/05",
        // hour 7, minute 4 and second 9.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH mm ss");
        Date date = setting.getDateTime();
        if(date!=null){
            String dateString = format.format(date);

            String[] times = dateString.split(" ");
            entry.setDate(times[0]);
            entry.setTimeH(Integer.parseInt(times[1]));
            entry.setTimeM(Integer.parseInt(times[2]));
            entry.setTimeS(Integer.parseInt(times[3]));
        }
       entry.setDayLightSavingEnable(setting.getDayLightSavingEnable());
       entry.setPredefineCountry(setting.getPredefineCountry());
        entry.setTimeOffsetRec(setting.getTimeOffsetRec());
        entry.setTimeOffsetDate(setting.getTimeOffsetDate());
        entry.setMode(setting.getMode());
        RecurringTime recurringTimeS = setting.getRecurringStart();
        RecurringTime recurringTimeE = setting.getRecurringEnd();
        // The recurring fields are filled only when both start and end exist. The enum values are
        // turned into text with toString, while setDaylight reads them back with valueOf.
        if(recurringTimeE != null && recurringTimeS != null){
            entry.setCountRecS(recurringTimeS.getWeekNum().toString());
            entry.setMonthRecS(recurringTimeS.getMonth().toString());
            entry.setWeekRecS(recurringTimeS.getWeekDay().toString());
            entry.setHourRecS(recurringTimeS.getHour());
            entry.setMinRecS(recurringTimeS.getMin());

            entry.setCountRecE(recurringTimeE.getWeekNum().toString());
            entry.setMonthRecE(recurringTimeE.getMonth().toString());
            entry.setWeekRecE(recurringTimeE.getWeekDay().toString());
            entry.setHourRecE(recurringTimeE.getHour());
            entry.setMinRecE(recurringTimeE.getMin());
        }
        List<String> dateParseS = getParseDate(setting.getStart());
        List<String> dateParseE = getParseDate(setting.getEnd());
        // getParseDate returns an empty list for a null date, so both halves are filled only when
        // both the start and the end dates are stored.
        if(dateParseS.size()==5 && dateParseE.size()==5){
            entry.setYearDateS(dateParseS.get(0));
            entry.setMonthDateS(dateParseS.get(1));
            entry.setDayDateS(dateParseS.get(2));
            entry.setHourDateS(dateParseS.get(3));
            entry.setMinDateS(dateParseS.get(4));
            entry.setYearDateE(dateParseE.get(0));
            entry.setMonthDateE(dateParseE.get(1));
            entry.setDayDateE(dateParseE.get(2));
            entry.setHourDateE(dateParseE.get(3));
            entry.setMinDateE(dateParseE.get(4));
        }
        return entry;
    }

    /**
     * There is no BindingResult parameter here, so a validation failure raises Spring's binding
     * exception instead of reaching this body. When daylight saving is disabled, only the flag
     * changes. Otherwise the mode string picks which group of fields is updated, and the stored
     * fields of the other modes stay as they were.
     */
    @RequestMapping(value = "setDaylight", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult setDaylight(@Valid TimeSettingInfo entry){
        if(entry==null){
            return ConstVar.PARAM_ERROR_OR;
        }

        TimeSetting setting = globalSettingService.getTimeSetting();
        if(setting==null){
            setting = new TimeSetting();
        }
        setting.setDayLightSavingEnable(entry.getDayLightSavingEnable());
        if(entry.getDayLightSavingEnable()){
            setting.setMode(entry.getMode());

            if(entry.getMode().equals("predefined")){
                setting.setPredefineCountry(entry.getPredefineCountry());
            }
            if(entry.getMode().equals("recurring")){
                setting.setTimeOffsetRec(entry.getTimeOffsetRec());
                RecurringTime recurringStart = formatRecurringTime(entry.getCountRecS(), entry.getWeekRecS(), entry.getMonthRecS(), entry.getHourRecS(), entry.getMinRecS());
                setting.setRecurringStart(recurringStart);
                RecurringTime recurringEnd = formatRecurringTime(entry.getCountRecE(), entry.getWeekRecE(), entry.getMonthRecE(), entry.getHourRecE(), entry.getMinRecE());
                setting.setRecurringEnd(recurringEnd);
            }
            // Both dates are parsed strictly, and each failure returns before the save, so nothing
            // is stored. An end equal to the start is accepted, because before() is false for
            // equal times.
            if(entry.getMode().equals("date")) {
                setting.setTimeOffsetDate(entry.getTimeOffsetDate());
                Date start = formatDate(entry.getYearDateS(), entry.getMonthDateS(), entry.getDayDateS(), entry.getHourDateS(), entry.getMinDateS());
                Date end = formatDate(entry.getYearDateE(), entry.getMonthDateE(), entry.getDayDateE(), entry.getHourDateE(), entry.getMinDateE());
                if(start == null){
                    return new OperationResult(false, "Start date is illegal.");
                }
                if(end == null){
                    return new OperationResult(false, "End date is illegal.");
                }
                if(end.before(start)){
                    return new OperationResult(false, "End time should be later than start time.");
                }
                setting.setStart(start);
                setting.setEnd(end);
            }
        }
        return  globalSettingService.saveTimeSetting(setting,1, true);

    }
    /**
     * Enum.valueOf throws IllegalArgumentException for a name not in the enum and
     * NullPointerException for null. Either one leaves setDaylight uncaught.
     */
    private RecurringTime formatRecurringTime(String count, String week, String month, Integer hour, Integer min){
        RecurringTime recurringTime = new RecurringTime();
        recurringTime.setHour(hour);
        recurringTime.setMin(min);
        recurringTime.setMonth(Month.valueOf(month));
        recurringTime.setWeekNum(WeekNum.valueOf(count));
        recurringTime.setWeekDay(WeekDay.valueOf(week));
        return recurringTime;
    }
    /**
     * Joins the parts as "yyyy-MM-dd HH:mm", for example "2021","3","14","2","0" gives "2021-3-14
     * 2:0". Strict parsing turns an invalid value into null. A null part becomes the text "null",
     * which fails to parse and also gives null.
     */
    private Date formatDate(String year, String month, String day, String hour, String min){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setLenient(false);
        String dateStr = ""+year+"-"+month+"-"+day+" "+hour+":"+min;
        try {
            Date date = format.parse(dateStr);
            return date;
        }catch (ParseException e){
            return null;
        }
    }
    /**
     * Formats the date and splits it on a hyphen, a space or a colon. This gives five zero-padded
     * strings in the order year, month, day, hour, minute: "2021-03-14 02:00" becomes
     * ["2021","03","14","02","00"]. A null date gives an empty list so that callers can check the
     * size.
     */
    private List<String> getParseDate( Date date){
        if(date == null){
            return new ArrayList<>();
        }
        List<String> dateParseList = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dateStr = format.format(date);
        String[] strs = dateStr.split("[- :]");
        dateParseList.addAll(Arrays.asList(strs));
        return dateParseList;
    }
}

/*
 * Moves values between the current and old-* fields of MAC filter and scheduler rules. RuleType
 * chooses both the branch and the class each argument is cast to. copyNewFields writes the
 * source's old values into the target's current fields. copyOldFields writes the source's old
 * values into the target's old fields and nulls the old fields that do not belong to that rule
 * type. Both return true after any of the four branches. A null ruleType throws
 * NullPointerException at equals, and an argument of the wrong class throws ClassCastException at
 * the cast.
 */
package com.elranex.eap.monitor.globalsetting.support;

import com.elranex.eap.domain.eapsetting.MacFilterRule;
import com.elranex.eap.domain.eapsetting.SchedulerRule;

public class RuleFieldCopier {
    /**
     * For MACFILTER and MACADDRESS, the old list name (and the old MAC) become the current ones,
     * and the old copies on rule are cleared. Every old value is read before it is cleared, so
     * rule and source may be the same object.
     */
    public static boolean copyNewFields(RuleType ruleType, Object rule, Object source) {
        if (ruleType.equals(RuleType.MACFILTER)) {
            MacFilterRule myRule = (MacFilterRule) rule;
            MacFilterRule rule1 = (MacFilterRule) source;

            myRule.setListName(rule1.getOldListName());
            myRule.setOldListName(null);
            return true;
        } else if (ruleType.equals(RuleType.MACADDRESS)) {
            MacFilterRule myRule = (MacFilterRule) rule;
            MacFilterRule rule1 = (MacFilterRule) source;

            myRule.setListName(rule1.getOldListName());
            myRule.setMac(rule1.getOldMac());
            myRule.setOldListName(null);
            myRule.setOldMac(null);
            return true;
        } else if (ruleType.equals(RuleType.SCHEDULER)) {
            SchedulerRule myRule = (SchedulerRule) rule;
            SchedulerRule rule1 = (SchedulerRule) source;

            myRule.setProfileName(rule1.getOldProfileName());
            myRule.setOldProfileName(null);
            return true;
        } else if (ruleType.equals(RuleType.SCHEDULERTIME)) {
            SchedulerRule myRule = (SchedulerRule) rule;
            SchedulerRule rule1 = (SchedulerRule) source;

            myRule.setProfileName(rule1.getOldProfileName());

            myRule.setAllTime(rule1.getOldAllTime());
            myRule.setDayOpt(rule1.getOldDayOpt());
            myRule.setDayFri(rule1.getOldDayFri());
            myRule.setDayMon(rule1.getOldDayMon());
            myRule.setDaySat(rule1.getOldDaySat());
            myRule.setDaySun(rule1.getOldDaySun());
            myRule.setDayThu(rule1.getOldDayThu());
            myRule.setDayTue(rule1.getOldDayTue());
            myRule.setDayWed(rule1.getOldDayWed());
            myRule.setEndHour(rule1.getOldEndHour());
            myRule.setEndMin(rule1.getOldEndMin());
            myRule.setStartHour(rule1.getOldStartHour());
            myRule.setStartMin(rule1.getOldStartMin());
            return true;
        }
        return false;
    }

    /**
     * Copies the source's old values into rule's old fields, keeping only those tied to ruleType.
     * A list rename keeps the old list name and drops the old MAC; a MAC change does the reverse.
     */
    public static boolean copyOldFields(RuleType ruleType, Object rule, Object source) {
        if (ruleType.equals(RuleType.MACFILTER)) {
            MacFilterRule myRule = (MacFilterRule) rule;
            MacFilterRule rule1 = (MacFilterRule) source;

            myRule.setOldListName(rule1.getOldListName());
            myRule.setOldMac(null);
            return true;
        } else if (ruleType.equals(RuleType.MACADDRESS)) {
            MacFilterRule myRule = (MacFilterRule) rule;
            MacFilterRule rule1 = (MacFilterRule) source;

            myRule.setOldListName(null);
            myRule.setOldMac(rule1.getOldMac());
            return true;
        } else if (ruleType.equals(RuleType.SCHEDULER)) {
            SchedulerRule myRule = (SchedulerRule) rule;
            SchedulerRule rule1 = (SchedulerRule) source;

            myRule.setOldProfileName(rule1.getOldProfileName());
            myRule.setOldDayOpt(null);
            myRule.setOldDayFri(null);
            myRule.setOldDayMon(null);
            myRule.setOldDaySat(null);
            myRule.setOldDaySun(null);
            myRule.setOldDayThu(null);
            myRule.setOldDayTue(null);
            myRule.setOldDayWed(null);
            myRule.setOldEndHour(null);
            myRule.setOldEndMin(null);
            myRule.setOldStartHour(null);
            myRule.setOldStartMin(null);
            return true;
        } else if (ruleType.equals(RuleType.SCHEDULERTIME)) {
            SchedulerRule myRule = (SchedulerRule) rule;
            SchedulerRule rule1 = (SchedulerRule) source;

            myRule.setOldProfileName(null);

            myRule.setOldAllTime(rule1.getOldAllTime());
            myRule.setOldDayOpt(rule1.getOldDayOpt());
            myRule.setOldDayFri(rule1.getOldDayFri());
            myRule.setOldDayMon(rule1.getOldDayMon());
            myRule.setOldDaySat(rule1.getOldDaySat());
            myRule.setOldDaySun(rule1.getOldDaySun());
            myRule.setOldDayThu(rule1.getOldDayThu());
            myRule.setOldDayTue(rule1.getOldDayTue());
            myRule.setOldDayWed(rule1.getOldDayWed());
            myRule.setOldEndHour(rule1.getOldEndHour());
            myRule.setOldEndMin(rule1.getOldEndMin());
            myRule.setOldStartHour(rule1.getOldStartHour());
            myRule.setOldStartMin(rule1.getOldStartMin());
            return true;
        }
        return false;
    }


    /**
     * Demo run: rule2 starts with list name "name2". After copyNewFields with rule1 as source, it
     * takes rule1's old name "name1" and its own oldListName is null; both states are printed to
     * standard error.
     */
    public static void main(String[] args) {
        MacFilterRule rule1 = new MacFilterRule();
        rule1.setListName("name2");
        rule1.setListId(1);
        rule1.setOldListName("name1");

        MacFilterRule rule2 = new MacFilterRule();
        rule2.setListName("name2");
        rule2.setListId(1);
        System.err.println(rule2.toString());
        copyNewFields(RuleType.MACFILTER, rule2, rule1);
        System.err.println(rule2.toString());
    }
}

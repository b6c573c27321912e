/*
 * Moves the "old" values that MAC filter and scheduler rules carry after an edit. delAfterEdit
 * rewrites an item that is about to be deleted so that it holds the edited rule's previous values.
 * editAfterEdit copies the previous values of one edited kind of field into a target item and
 * clears the rest. Both methods cast their Object arguments to the rule class for the given type
 * and return false for a type they do not handle.
 */
package com.elranex.eap.monitor.globalsetting.util;

import com.elranex.eap.domain.eapsetting.MacFilterRule;
import com.elranex.eap.domain.eapsetting.SchedulerRule;

public class OldItemConvert {

    /**
     * MACFILTER and MACADDRESS work on MacFilterRule, while SCHEDULER and SCHEDULERTIME work on
     * SchedulerRule. Passing objects of the wrong class throws ClassCastException, and a null type
     * throws NullPointerException.
     */
    public enum Type {
        MACFILTER, MACADDRESS, SCHEDULER, SCHEDULERTIME;
    }

    public static boolean delAfterEdit(Type itemType, Object delItem, Object editItem) {
        // Puts the edited item's old values back into the item to delete.
        if (itemType.equals(Type.MACFILTER)) {
            MacFilterRule dRule = (MacFilterRule) delItem;
            MacFilterRule eRule = (MacFilterRule) editItem;
            dRule.setListName(eRule.getOldListName());
            dRule.setOldListName(null);
            return true;
        }

        // Both the list name and the MAC address are restored, and both old fields are cleared.
        if (itemType.equals(Type.MACADDRESS)) {
            MacFilterRule dRule = (MacFilterRule) delItem;
            MacFilterRule eRule = (MacFilterRule) editItem;
            dRule.setListName(eRule.getOldListName());
            dRule.setMac(eRule.getOldMac());
            dRule.setOldListName(null);
            dRule.setOldMac(null);
            return true;
        }

        // Only the profile name is restored.
        if (itemType.equals(Type.SCHEDULER)) {
            SchedulerRule dRule = (SchedulerRule) delItem;
            SchedulerRule eRule = (SchedulerRule) editItem;
            dRule.setProfileName(eRule.getOldProfileName());
            dRule.setOldProfileName(null);
            return true;
        }

        // The profile name, all-time flag, every day flag and the start and end times are
        // restored. Unlike the other branches, this one leaves the item's own old fields
        // unchanged.
        if (itemType.equals(Type.SCHEDULERTIME)) {
            SchedulerRule dRule = (SchedulerRule) delItem;
            SchedulerRule eRule = (SchedulerRule) editItem;
            dRule.setProfileName(eRule.getOldProfileName());
            dRule.setAllTime(eRule.getOldAllTime());
            dRule.setDayOpt(eRule.getOldDayOpt());
            dRule.setDayFri(eRule.getOldDayFri());
            dRule.setDayMon(eRule.getOldDayMon());
            dRule.setDaySat(eRule.getOldDaySat());
            dRule.setDaySun(eRule.getOldDaySun());
            dRule.setDayThu(eRule.getOldDayThu());
            dRule.setDayTue(eRule.getOldDayTue());
            dRule.setDayWed(eRule.getOldDayWed());
            dRule.setEndHour(eRule.getOldEndHour());
            dRule.setEndMin(eRule.getOldEndMin());
            dRule.setStartHour(eRule.getOldStartHour());
            dRule.setStartMin(eRule.getOldStartMin());
            return true;
        }

        return false;
    }

    public static boolean editAfterEdit(Type itemType, Object goalItem, Object editItem) {
        // Copies this type's old values from the edited item into the goal item;
        // most other old values are reset.
        if (itemType.equals(Type.MACFILTER)) {
            // The old list name is kept and the old MAC is cleared, so the target records only a
            // list rename.
            MacFilterRule gRule = (MacFilterRule) goalItem;
            MacFilterRule eRule = (MacFilterRule) editItem;
            gRule.setOldListName(eRule.getOldListName());
            gRule.setOldMac(null);
            return true;
        }

        if (itemType.equals(Type.MACADDRESS)) {
            // This is the reverse of MACFILTER: only the old MAC is carried over.
            MacFilterRule gRule = (MacFilterRule) goalItem;
            MacFilterRule eRule = (MacFilterRule) editItem;
            gRule.setOldListName(null);
            gRule.setOldMac(eRule.getOldMac());
            return true;
        }

        if (itemType.equals(Type.SCHEDULER)) {
            SchedulerRule gRule = (SchedulerRule) goalItem;
            SchedulerRule eRule = (SchedulerRule) editItem;
            // The old profile name is carried over and the old day and time fields are cleared.
            // The old all-time flag is not changed in this branch.
            gRule.setOldProfileName(eRule.getOldProfileName());
            gRule.setOldDayOpt(null);
            gRule.setOldDayFri(null);
            gRule.setOldDayMon(null);
            gRule.setOldDaySat(null);
            gRule.setOldDaySun(null);
            gRule.setOldDayThu(null);
            gRule.setOldDayTue(null);
            gRule.setOldDayWed(null);
            gRule.setOldEndHour(null);
            gRule.setOldEndMin(null);
            gRule.setOldStartHour(null);
            gRule.setOldStartMin(null);
            return true;
        }

        if (itemType.equals(Type.SCHEDULERTIME)) {
            SchedulerRule gRule = (SchedulerRule) goalItem;
            SchedulerRule eRule = (SchedulerRule) editItem;
            // The old profile name is cleared and every old time field is carried over, including
            // the all-time flag.
            gRule.setOldProfileName(null);
            gRule.setOldAllTime(eRule.getOldAllTime());
            gRule.setOldDayOpt(eRule.getOldDayOpt());
            gRule.setOldDayFri(eRule.getOldDayFri());
            gRule.setOldDayMon(eRule.getOldDayMon());
            gRule.setOldDaySat(eRule.getOldDaySat());
            gRule.setOldDaySun(eRule.getOldDaySun());
            gRule.setOldDayThu(eRule.getOldDayThu());
            gRule.setOldDayTue(eRule.getOldDayTue());
            gRule.setOldDayWed(eRule.getOldDayWed());
            gRule.setOldEndHour(eRule.getOldEndHour());
            gRule.setOldEndMin(eRule.getOldEndMin());
            gRule.setOldStartHour(eRule.getOldStartHour());
            gRule.setOldStartMin(eRule.getOldStartMin());
            return true;
        }
        return false;
    }

    /**
     * Demonstration of delAfterEdit: delItem starts with list name "name2", and after the call its
     * list name is "name1" and its old list name is null. Both states are printed to stderr.
     */
    public static void main(String[] args) {
        MacFilterRule editItem = new MacFilterRule();
        editItem.setListName("name2");
        editItem.setListId(1);
        editItem.setOldListName("name1");

        MacFilterRule delItem = new MacFilterRule();
        delItem.setListName("name2");
        delItem.setListId(1);

        System.err.println(delItem.toString());
        delAfterEdit(Type.MACFILTER, delItem, editItem);
        System.err.println(delItem.toString());

    }
}

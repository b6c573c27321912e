/*
 * Wraps a list of users in one object; the nested static class holds each user's account id, cloud
 * name, nickname, numeric role and binding time.
 */
package com.elranex.eap.monitor.cloud.clouduser.model;

import java.util.List;

/**
 * The cloud's list of the users of this device.
 */
public class DeviceUserInfoModel {

    /**
     * Null until set, so a caller must check before iterating; setUserList keeps the given list
     * itself, not a copy.
     */
    private List<DeviceUserInfo> userList;

    public List<DeviceUserInfo> getUserList() {
        return userList;
    }

    public void setUserList(List<DeviceUserInfo> userList) {
        this.userList = userList;
    }

    /**
     * One user of the device; role 0 is the owner.
     */
    public static class DeviceUserInfo {

        /**
         * The nested class is static, so its objects are built without any outer
         * DeviceUserInfoModel.
         */
        private String accountId;
        private String cloudUserName;
        private String nickname;
        /**
         * An int that defaults to 0, the value the class comment gives the owner, so a user whose
         * role was never set reads as owner.
         */
        private int role;
        /**
         * A primitive long that is 0 when never set.
         */
        private long bindingTime;

        public String getAccountId() {
            return accountId;
        }

        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }

        public String getCloudUserName() {
            return cloudUserName;
        }

        public void setCloudUserName(String cloudUserName) {
            this.cloudUserName = cloudUserName;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public int getRole() {
            return role;
        }

        public void setRole(int role) {
            this.role = role;
        }

        public long getBindingTime() {
            return bindingTime;
        }

        public void setBindingTime(long bindingTime) {
            this.bindingTime = bindingTime;
        }
    }
}

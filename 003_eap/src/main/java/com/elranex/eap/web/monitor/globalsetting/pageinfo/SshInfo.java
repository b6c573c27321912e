/*
 * Holds an SSH server port and an SSH enable flag as a mutable bean; both are boxed and read null
 * until set, the port has no range check, and toString prints both.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

public class SshInfo {
    private Integer sshserverPort;
    private Boolean sshenable;

    public Integer getSshserverPort() {
        return sshserverPort;
    }

    public void setSshserverPort(Integer sshserverPort) {
        this.sshserverPort = sshserverPort;
    }

    public Boolean getSshenable() {
        return sshenable;
    }

    public void setSshenable(Boolean sshenable) {
        this.sshenable = sshenable;
    }

    @Override
    public String toString() {
        return "SshInfo[" +
                "sshserverPort=" + sshserverPort +
                ", sshenable=" + sshenable +
                ']';
    }
}

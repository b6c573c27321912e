/*
 * Upgrade hops; VersionRegistry's list, not this declaration order, decides which steps run and in
 * what order.
 */
package com.elranex.eap.monitor.compatibility;

public enum UpgradeStep {

    V1ToV203,V203ToV204,V204ToV220,
    V220ToV230,V230ToV240,
    V242ToV244,V244ToV245,
    V245ToV247, V247ToV248, V248ToV251,
    V251ToV253, V253ToV254,
    V254ToV260,V260ToV261,
    V261ToV270,V270ToV302

}

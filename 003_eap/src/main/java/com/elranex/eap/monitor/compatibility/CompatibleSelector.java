/*
 * Builds the ordered list of compatibility commands for one operation and base version. getCommand
 * asks CompatibleController for the remaining steps, and generateCommands maps each step to its
 * builder, so commands come out in step order and, within a step, in the order each builder adds
 * them. Commands are only constructed here; nothing in this class calls dbCompatible. The
 * operation decides inclusion step by step: the first two steps ignore it, the next four have some
 * or all commands for Install only, and the last five build theirs for Install or Restore.
 */
package com.elranex.eap.monitor.compatibility;

import com.elranex.eap.monitor.compatibility.command.V1.PortalV1ToV2;
import com.elranex.eap.monitor.compatibility.command.V1.RssiV1ToV2;
import com.elranex.eap.monitor.compatibility.command.V1.SsidV1ToV2;
import com.elranex.eap.monitor.compatibility.command.V1.TxPowerV1ToV2;
import com.elranex.eap.monitor.compatibility.command.V2.AccessControlV2;
import com.elranex.eap.monitor.compatibility.command.V210.AccessControlCompatible;
import com.elranex.eap.monitor.compatibility.command.V210.GlobalSettingCompatible;
import com.elranex.eap.monitor.compatibility.command.V210.MonitorCompatible;
import com.elranex.eap.monitor.compatibility.command.V210.SiteCompatible;
import com.elranex.eap.monitor.compatibility.command.V210.WlanGroupCompatible;
import com.elranex.eap.monitor.compatibility.command.V220.DeviceMiscCompatible;
import com.elranex.eap.monitor.compatibility.command.V220.SsidIndexCompatible;
import com.elranex.eap.monitor.compatibility.command.V240.DeviceMiscCompatibleV240;
import com.elranex.eap.monitor.compatibility.command.V244.HotspotCompatible;
import com.elranex.eap.monitor.compatibility.command.V245.SshAndMVLANCompatible;
import com.elranex.eap.monitor.compatibility.command.V247.BindVlanCompatible;
import com.elranex.eap.monitor.compatibility.command.V247.NewRadioCompatible;
import com.elranex.eap.monitor.compatibility.command.V248.AdminPassCryptCompatible;
import com.elranex.eap.monitor.compatibility.command.V248.ModelCompatible;
import com.elranex.eap.monitor.compatibility.command.V251.PortalSettingCompatible;
import com.elranex.eap.monitor.compatibility.command.V254.ApVlanCompatible;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 根据操作类型与兼容版本生成对应的命令队列
 */
public class CompatibleSelector {
    private static Logger logger = LoggerFactory.getLogger(CompatibleSelector.class);

    /**
     * 获取需要执行的命令
     */
    public static List<CompatibleCommand> getCommand(OperationType operationType, String compareVersion) {
        // Example: Restore from "2.4.2" gets six steps, but V242ToV244 adds nothing for Restore,
        // so seven commands run from SshAndMVLANCompatible to ApVlanCompatible; Install from the
        // same base gets HotspotCompatible first, eight in all.
        List<CompatibleCommand> ccList = new ArrayList<>();
        // A null version yields every step: 21 commands for Install, 14 for Restore.
        List<CompatibleType> compatibleTypes = CompatibleController.getControllerCompatibleTypes(compareVersion);
        // The controller always returns a new list, never null, so this check just skips the loop
        // when no step remains.
        if (!CollectionUtils.isEmpty(compatibleTypes)) {
            for (CompatibleType compatibleType : compatibleTypes) {
                // addAll keeps each step's commands together and in version order.
                ccList.addAll(generateCommands(operationType, compatibleType));
            }
        }
        return ccList;
    }

    /**
     * 根据当前的兼容类型生成对应的命令
     */
    private static List<CompatibleCommand> generateCommands(OperationType operationType, CompatibleType compatibleType) {
        // A step with no branch below, such as a newly added enum constant, contributes no
        // commands, so each new CompatibleType needs its own branch and builder.
        List<CompatibleCommand> ccList = new ArrayList<>();
        if (compatibleType.equals(CompatibleType.V1ToV203)) {
            ccList.addAll(generateV1ToV2Commands(operationType));
        } else if (compatibleType.equals(CompatibleType.V203ToV204)) {
            ccList.addAll(generateV2ToV24Commands(operationType));
        } else if (compatibleType.equals(CompatibleType.V204ToV220)) {
            ccList.addAll(generateV204ToV3Commands(operationType));
        } else if (compatibleType.equals(CompatibleType.V220ToV230)) {
            ccList.addAll(generateV220ToV230Commands(operationType));
        } else if (compatibleType.equals(CompatibleType.V230ToV240)) {
            ccList.addAll(generateV230ToV240Commands(operationType));
        } else if (compatibleType.equals(CompatibleType.V242ToV244)) {
            ccList.addAll(generateV242ToV244Commands(operationType));
        } else if (compatibleType.equals(CompatibleType.V244ToV245)) {
            ccList.addAll(generateV244ToV245Commands(operationType));
        } else if (compatibleType.equals(CompatibleType.V245ToV247)) {
            ccList.addAll(generateV245ToV247Commands(operationType));
        } else if (compatibleType.equals(CompatibleType.V247ToV248)) {
            ccList.addAll(generateV247ToV248Commands(operationType));
        } else if (compatibleType.equals(CompatibleType.V248ToV251)) {
            ccList.addAll(generateV248ToV251Commands(operationType));
        } else if (compatibleType.equals(CompatibleType.V251ToV254)) {
            ccList.addAll(generateV251ToV254Commands(operationType));
        }
        return ccList;
    }


    private static List<CompatibleCommand> generateV1ToV2Commands(OperationType operationType) {
        List<CompatibleCommand> ccList = new ArrayList<>();
        ccList.add(new SsidV1ToV2(operationType));
        ccList.add(new RssiV1ToV2(operationType));
        ccList.add(new PortalV1ToV2(operationType));
        ccList.add(new TxPowerV1ToV2(operationType));
        return ccList;
    }

    /**
     * AccessControlV2 is built for either operation.
     */
    private static List<CompatibleCommand> generateV2ToV24Commands(OperationType operationType) {
        List<CompatibleCommand> ccList = new ArrayList<>();
        ccList.add(new AccessControlV2(operationType));
        return ccList;
    }

    /**
     * Install gets the site, WLAN group and global setting commands first; both operations then
     * get MonitorCompatible and AccessControlCompatible, giving five or two commands.
     */
    private static List<CompatibleCommand> generateV204ToV3Commands(OperationType operationType) {
        List<CompatibleCommand> ccList = new ArrayList<>();
        // A null operationType throws NullPointerException here, since equals is called on it; the
        // two earlier builders do not test it.
        if (operationType.equals(OperationType.Install)) {
            ccList.add(new SiteCompatible(operationType));
            ccList.add(new WlanGroupCompatible(operationType));
            ccList.add(new GlobalSettingCompatible(operationType));
        }
        ccList.add(new MonitorCompatible(operationType));
        ccList.add(new AccessControlCompatible(operationType));
        return ccList;
    }

    /**
     * Like the two builders after it, this returns an empty list for Restore.
     */
    private static List<CompatibleCommand> generateV220ToV230Commands(OperationType operationType) {
        List<CompatibleCommand> ccList = new ArrayList<>();
        if (operationType.equals(OperationType.Install)) {
            ccList.add(new DeviceMiscCompatible(operationType));
            ccList.add(new SsidIndexCompatible(operationType));
        }
        return ccList;
    }

    private static List<CompatibleCommand> generateV230ToV240Commands(OperationType operationType) {
        List<CompatibleCommand> ccList = new ArrayList<>();
        if (operationType.equals(OperationType.Install)) {
            ccList.add(new DeviceMiscCompatibleV240(operationType));
        }
        return ccList;
    }

    private static List<CompatibleCommand> generateV242ToV244Commands(OperationType operationType) {
        List<CompatibleCommand> ccList = new ArrayList<>();
        if (operationType.equals(OperationType.Install)) {
            ccList.add(new HotspotCompatible(operationType));
        }
        return ccList;
    }

    private static List<CompatibleCommand> generateV244ToV245Commands(OperationType operationType) {
        List<CompatibleCommand> ccList = new ArrayList<>();
        // OperationType has only Install and Restore, so this test admits every current value; a
        // new constant would be left out of this and the later steps.
        if (operationType.equals(OperationType.Install) || operationType.equals(OperationType.Restore)) {
            ccList.add(new SshAndMVLANCompatible(operationType));
        }
        return ccList;
    }

    private static List<CompatibleCommand> generateV245ToV247Commands(OperationType operationType) {
        List<CompatibleCommand> ccList = new ArrayList<>();
        if (operationType.equals(OperationType.Install) || operationType.equals(OperationType.Restore)) {
            ccList.add(new BindVlanCompatible(operationType));
            ccList.add(new NewRadioCompatible(operationType));
        }
        return ccList;
    }

    private static List<CompatibleCommand> generateV247ToV248Commands(OperationType operationType) {
        List<CompatibleCommand> ccList = new ArrayList<>();
        if (operationType.equals(OperationType.Install) || operationType.equals(OperationType.Restore)) {
            ccList.add(new AdminPassCryptCompatible(operationType));
            ccList.add(new ModelCompatible(operationType));
        }
        return ccList;
    }

    /**
     * Both operations get PortalSettingCompatible; it follows the V247ToV248 commands when both
     * steps apply.
     */
    private static List<CompatibleCommand> generateV248ToV251Commands(OperationType operationType) {
        List<CompatibleCommand> ccList = new ArrayList<>();
        if (operationType.equals(OperationType.Install) || operationType.equals(OperationType.Restore)) {
            ccList.add(new PortalSettingCompatible(operationType));
        }
        return ccList;
    }

    /**
     * Last step in the chain; its command appears only when the controller's start falls before
     * "2.5.4", for example with base "2.5.1" or "2.5.3".
     */
    private static List<CompatibleCommand> generateV251ToV254Commands(OperationType operationType) {
        List<CompatibleCommand> ccList = new ArrayList<>();
        if (operationType.equals(OperationType.Install) || operationType.equals(OperationType.Restore)) {
            ccList.add(new ApVlanCompatible(operationType));
        }
        return ccList;
    }

}

package com.elranex.eap.monitor.compatibility;

/**
 * A constant runs only if CompatibleController lists it and CompatibleSelector.generateCommands
 * has a branch for it.
 */
public enum CompatibleType {
    //v1版本的ssid、rssi、portal、txPower数据更新
    V1ToV203,

    //v203版本的访问控制数据更新
    V203ToV204,

    //v2版本的关联结构改动
    V204ToV220,

    //v220版本的device 的misc字段改动
    V220ToV230,

    //v230版本将device Misc重置数据
    V230ToV240,

    //v242版本hotspot数据迁移
    V242ToV244,

    //v244版本的MVLAN与SSH端口的数据处理
    V244ToV245,

    //v245版本对radio和bindVlan的处理
    V245ToV247,

    //v247版本对admin密码加密与model号字段添加的处理
    V247ToV248,

    //v248版本对portal字段进行处理
    V248ToV251,

    //v251版本对apvlan命令进行格式化
    V251ToV254
}

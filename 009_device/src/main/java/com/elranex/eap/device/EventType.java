package com.elranex.eap.device;

/**
 * Numeric codes passed to each constant. Some are not single bits; for example, 0x3000 and
 * 0x700000 overlap other codes, so they cannot be combined as flags.
 */
public enum EventType {

	EVENT_NONE(0x0000L), EVENT_DISCOVERY(0x0001L), // Discovery topic
	EVENT_ADOPT(0x0010L), // adopt topic
	EVENT_ADOPT_SUCCESS(0x0020), // adopt reply, success
	EVENT_ADOPT_FAIL(0x0030), // adopt reply, fail
	EVENT_PORTAL_QUERY(0x0040L), // portal query
	EVENT_PORTAL_AUTH(0x0080L), // portal auth
	EVENT_INFO(0x0100L), // AP info
	EVENT_INFO_REPLY(0x0200L), // AP info reply
	EVENT_SETTING(0x1000L), // update setting, upload logo, etc.
	EVENT_SETTING_REPLY(0x2000L), // update setting, upload logo, etc. reply
	EVENT_LAN_SETTING_REPLY(0x3000L), // update lan setting for eps reply
	EVENT_FORGET(0x4000L), // forget, delete
	EVENT_INIT(0x10000L), // AP初始化 for discovery
	EVENT_TIMEOUT(0x20000L), // 通信超时
	EVENT_REBOOT_TIMEOUT(0x80000L), // 等待reboot超时
	EVENT_UPGRADE(0x100000L), // firmware upgrade
	EVENT_UPGRADE_REPLY(0x200000L), // upgrade reply
	EVENT_UPGRADE_TIMEOUT_START(0x300000L), // upgrade timeout event start．．
	EVENT_CLEAR_AP(0x700000L), // remove ap from device context
	EVENT_INITIAL_SETTING_SYNC(0x800000L);
	private long typeValue;

	EventType(long eventTyp) {
		typeValue = eventTyp;
	}

	public long value() {
		return typeValue;
	}
}

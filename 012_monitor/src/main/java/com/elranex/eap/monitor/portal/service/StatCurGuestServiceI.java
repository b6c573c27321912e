/*
 * Contract for the statistics of guests who are currently connected: look them up by guest id,
 * voucher code, phone number or local user id, list them all, and refresh or remove one entry.
 */
package com.elranex.eap.monitor.portal.service;

import com.elranex.eap.domain.portal.StatCurrentGuest;

import java.util.List;

public interface StatCurGuestServiceI {

	public StatCurrentGuest getStatGuestByGuestId(String id);

	public boolean removeCurrentGuestStat(StatCurrentGuest stat);

	public List<StatCurrentGuest> getCurrentGuestsByCode(String voucherCode);

	public List<StatCurrentGuest> getCurrentGuestsByPhoneNumber(String phoneNumber);

	public List<StatCurrentGuest> getAll();

	public boolean refreshCurrentGuestStat(StatCurrentGuest stat);

	List<StatCurrentGuest> getCurrentGuestsByLocalUserId(String localUserId);

}

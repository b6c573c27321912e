/*
 * Thin service over the current-guest statistics repository. Lookups by guest id, voucher code,
 * phone number or local user id return null for an empty key instead of querying. Save and delete
 * return false for a null record and true otherwise. The SMS login flow uses the phone-number
 * lookup to count guests currently online before allowing another login.
 */
package com.elranex.eap.monitor.portal.service.impl;

import com.elranex.eap.domain.portal.StatCurrentGuest;
import com.elranex.eap.monitor.portal.repo.StatCurGuestRepository;
import com.elranex.eap.monitor.portal.service.StatCurGuestServiceI;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("statCurGuestService")
public class StatCurGuestService implements StatCurGuestServiceI {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private StatCurGuestRepository statCurGuestRepository;

    @Override
    public StatCurrentGuest getStatGuestByGuestId(String id) {
        if (StringUtil.isEmpty(id)) {
            return null;
        }

        return this.statCurGuestRepository.findByGuestid(id);
    }

    @Override
    public boolean refreshCurrentGuestStat(StatCurrentGuest currentGuest) {
        if (currentGuest == null) {
            return false;
        }

        // The debug log follows the save, so a repository exception propagates before anything is
        // logged.
        this.statCurGuestRepository.save(currentGuest);
        logger.debug("refresh current guest stat : " + currentGuest);
        return true;
    }

    @Override
    public boolean removeCurrentGuestStat(StatCurrentGuest guestStat) {
        if (guestStat == null) {
            return false;
        }

        this.statCurGuestRepository.delete(guestStat);
        return true;
    }

    @Override
    public List<StatCurrentGuest> getCurrentGuestsByCode(String code) {
        if (StringUtil.isEmpty(code)) {
            return null;
        }

        return this.statCurGuestRepository.findByVoucherCode(code);
    }
    
    @Override
    public List<StatCurrentGuest> getCurrentGuestsByPhoneNumber(String phoneNumber) {
        if (StringUtil.isEmpty(phoneNumber)) {
            return null;
        }
        return this.statCurGuestRepository.findByPhoneNumber(phoneNumber);
    }
    
    @Override
    public List<StatCurrentGuest> getCurrentGuestsByLocalUserId(String localUserId) {
        if (StringUtil.isEmpty(localUserId)) {
            return null;
        }
        return this.statCurGuestRepository.findByLocalUserId(localUserId);
    }

    @Override
    public List<StatCurrentGuest> getAll() {
        // Unlike the keyed lookups, this takes no key and copies the repository's findAll result
        // into a List.
        return CollectionUtil.toList(this.statCurGuestRepository.findAll());
    }
}

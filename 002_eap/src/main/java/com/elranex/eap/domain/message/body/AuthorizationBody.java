/*
 * Carries the list of authorized portal users as a message body that Jackson serializes.
 */
package com.elranex.eap.domain.message.body;

import com.elranex.eap.domain.message.MessageBody;
import com.elranex.eap.domain.portal.AuthedUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of an EVENT_PORTAL_AUTH message: the portal clients the controller authorizes on the
 * device, with their limits.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthorizationBody implements MessageBody {

    /**
     * Starts as an empty list, so a new body serializes as an empty array rather than being
     * omitted. After setAuthedUsers(null) that no longer holds, and the key is then dropped.
     */
    private List<AuthedUser> authedUsers = new ArrayList<AuthedUser>();

    public List<AuthedUser> getAuthedUsers() {
        return authedUsers;
    }

    public void setAuthedUsers(List<AuthedUser> authedUsers) {
        this.authedUsers = authedUsers;
    }

    @Override
    public String toString() {
        // Builds the text from every field by reflection, so the list's elements appear through
        // their own toString.
        return ToStringBuilder.reflectionToString(this);
    }
}

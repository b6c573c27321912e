package com.elranex.eap.domain.message.body;

import com.elranex.eap.domain.message.MessageBody;
import com.elranex.eap.domain.portal.QueryInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of an EVENT_PORTAL_QUERY message: the portal clients whose authorization the device asks
 * for; the controller answers with an AuthorizationBody.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PortalQueryBody implements MessageBody {

    /**
     * Starts empty so a body without queryInfos can be iterated at once; an explicit null in the
     * JSON or setQueryInfos(null) still replaces it with null.
     */
    private List<QueryInfo> queryInfos = new ArrayList<QueryInfo>();

    public List<QueryInfo> getQueryInfos() {
        return queryInfos;
    }

    public void setQueryInfos(List<QueryInfo> queryInfos) {
        this.queryInfos = queryInfos;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}

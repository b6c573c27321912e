package com.elranex.eap.repo.site.impl;

import com.elranex.eap.domain.site.Site;
import com.elranex.eap.repo.filter.FilterRepository;
import com.elranex.eap.repo.site.SiteRepositoryCustom;

public class SiteRepositoryCustomImpl extends FilterRepository<Site> implements SiteRepositoryCustom {

}

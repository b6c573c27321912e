/*
 * Resolves the locale of every request from the configured language string, ignoring the request
 * itself, so all users share one application-wide locale.
 */
package com.elranex.eap.web.common.spring;

import com.elranex.eap.configuration.Configuration;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.LocaleResolver;

public class EAPLocaleResolver implements LocaleResolver {
	
	public EAPLocaleResolver(){
		
	}
	@Override
	public Locale resolveLocale(HttpServletRequest httpServletRequest) {
		// Parses strings such as "en_US" into language and country.
		return StringUtils.parseLocaleString(Configuration.getLuangageType());
	}

	@Override
	public void setLocale(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Locale locale) {}

}

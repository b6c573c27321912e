/*
 * Demo service that builds a text report: it creates a Demo, stores it through demoDao, then reads
 * it back by id and appends both results.
 */
package com.elranex.eap.web.demo.service;

import com.elranex.eap.web.demo.domain.Demo;
import com.elranex.eap.web.demo.repo.DemoDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value="demoService")
public class DemoService {

	@Autowired
	public DemoDao demoDao;
	
	public String getDemoString(){
		StringBuilder builder = new StringBuilder();
		
		Demo demo = new Demo("key", "content");

		builder.append("Demo : " + demo.getContent());
		builder.append("\n");
		
		demoDao.add(demo);
		builder.append("Get Demo : ");
		builder.append(demoDao.get(demo.getId()));
		builder.append("\n");
		return builder.toString();
	}
	
	/**
	 * Printing or logging this bean runs getDemoString, so it also calls demoDao.add.
	 */
	public String toString(){
		return this.getDemoString();
	}
}

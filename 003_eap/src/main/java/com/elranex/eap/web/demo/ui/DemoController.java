/*
 * Controller under /demo that returns view names for the index and update pages.
 */
package com.elranex.eap.web.demo.ui;

import com.elranex.eap.web.demo.service.DemoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/demo")
public class DemoController {

	@Autowired
	DemoService demoService;
	
	@RequestMapping(value="/index")
    public ModelAndView demoIndex(String content){
		ModelAndView mav = new ModelAndView();
		
		mav.setViewName("demo/index");
		mav.addObject("content", content);
		return mav;
	}
	
	@RequestMapping("update")
	public String update(){
		return "demo/update";
	}
}

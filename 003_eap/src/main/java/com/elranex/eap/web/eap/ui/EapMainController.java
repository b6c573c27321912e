/*
 * Maps /home to the home view with no model data.
 */
package com.elranex.eap.web.eap.ui;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class EapMainController {

	@RequestMapping("/home")
	public String index(){
		return "home";
	}
}

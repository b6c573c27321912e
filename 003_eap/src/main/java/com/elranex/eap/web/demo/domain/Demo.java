package com.elranex.eap.web.demo.domain;

/**
 * A demo record: a key and a content string, stored by DemoDao; the id is assigned on insert.
 */
public class Demo {

	private String id;
	private String key;
	private String content;

	public Demo() {
	}

	/**
	 * The id stays null until setId is called, so toString shows id=null until then.
	 */
	public Demo(String key, String content) {
		this.key = key;
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "Demo[id=" + id + ", key=" + key + ", content=" + content + "]";
	}
}

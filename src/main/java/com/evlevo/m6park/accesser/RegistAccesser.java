package com.evlevo.m6park.accesser;

import java.util.HashMap;

public class RegistAccesser extends BaseAccesser {

	static final String URL = "http://api.newsfeed.example/index.php?app=user&act=doregister";

	public RegistAccesser() {
		super(URL);
	}

	public void start(String username, String password, String devid) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("username", username);
		p.put("password", password);
		p.put("devid", devid);
		p.put("os", "android");
		execute(p);
	}
}

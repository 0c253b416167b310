/*
 * Registers an account and reduces the reply to a Boolean inside doInBackground, so the parsing
 * runs off the UI thread. Only the status "231" means the account was made.
 */
package com.evlevo.m6park.accesser;

import com.evlevo.m6park.json.JSONObjectHelper;

import java.util.HashMap;

/**
 * Creates an account. Observers get true when it was made, false when the server refused it (a
 * taken name), null when there was no reply.
 */
public class RegistAccesser extends BaseAccesser {

	static final String URL = "http://api.newsfeed.example/index.php?app=user&act=doregister";
	static final String RESOULT_OK = "231";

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

	@Override
	public Object doInBackground(Object... params) {
		// The raw reply text from the base request; null when there was none.
		Object obj = super.doInBackground(params);
		Boolean registered = null;
		if (obj != null) {
			JSONObjectHelper JO = new JSONObjectHelper((String) obj);
			// A reply whose status is missing or differs from "231" gives false.
			registered = RESOULT_OK.equals(JO.getString("status"));
		}
		return registered;
	}
}

/*
 * Stand-in for the console's OAuth2 sign-in service. It accepts only the access token given in the
 * setting adapi.accessToken (none while that is unset), and gives each package a client id and
 * secret of its own, the same on each call.
 */
package com.norrelio.console;

import com.norrelio.adapi.manager.IAuthenticationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthenticationManager implements IAuthenticationManager {
	private final Map<String, ClientCrentical> m_credentials = new HashMap<String, ClientCrentical>();

	@Override
	public boolean verifyAccessToken(String accesstoken) {
		String expected = System.getProperty("adapi.accessToken");
		return expected != null && !expected.isEmpty() && expected.equals(accesstoken);
	}

	@Override
	public synchronized ClientCrentical registerClientCrential(String packagename) {
		ClientCrentical crential = m_credentials.get(packagename);
		if (crential == null) {
			crential = new ClientCrentical();
			crential.m_client_id = UUID.randomUUID().toString();
			crential.m_client_secret = UUID.randomUUID().toString();
			m_credentials.put(packagename, crential);
		}
		return crential;
	}
}

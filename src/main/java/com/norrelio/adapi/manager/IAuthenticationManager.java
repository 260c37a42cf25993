/*
 * Contract the servlets use to check an access token and to get a client id and secret for a
 * package name. ClientCrentical only carries that pair, in public fields.
 */
package com.norrelio.adapi.manager;

/**
 * The console's sign-in service: checks access tokens and gives apps their client credentials.
 */
public interface IAuthenticationManager {

	public static class ClientCrentical {
		public String m_client_id;
		public String m_client_secret;
	}

	public boolean verifyAccessToken(String accesstoken);

	public ClientCrentical registerClientCrential(String packagename);
}

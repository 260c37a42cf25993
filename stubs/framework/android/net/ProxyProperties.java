/*
 * Stand-in for Android 4's proxy settings class, which Android SDK 35 replaced with ProxyInfo.
 */
package android.net;

public class ProxyProperties {
	private final String mHost;
	private final int mPort;

	/**
	 * The exclusion list argument is dropped here, unlike Android 4's ProxyProperties, which keeps
	 * it and returns it from getExclusionList.
	 */
	public ProxyProperties(String host, int port, String exclList) {
		mHost = host;
		mPort = port;
	}

	public String getHost() {
		return mHost;
	}

	public int getPort() {
		return mPort;
	}
}

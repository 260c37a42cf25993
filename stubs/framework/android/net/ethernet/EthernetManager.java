/*
 * Stand-in for the player vendor's Ethernet service (android.net.ethernet), which Android SDK 35
 * lacks. It keeps the saved configuration and the enabled state in memory; the one device is eth0.
 */
package android.net.ethernet;

import android.net.DhcpInfo;

public class EthernetManager {
	public static final int ETH_STATE_DISABLED = 1;
	public static final int ETH_STATE_ENABLED = 2;

	private static final String[] DEVICE_NAMES = { "eth0" };

	private EthernetDevInfo mSavedConfig = new EthernetDevInfo();
	private boolean mConfigured = false;
	private boolean mEnabled = true;

	public synchronized int getEthState() {
		return mEnabled ? ETH_STATE_ENABLED : ETH_STATE_DISABLED;
	}

	public synchronized void setEthEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public synchronized boolean isEthDeviceUp() {
		return mEnabled;
	}

	public synchronized EthernetDevInfo getSavedEthConfig() {
		return mSavedConfig;
	}

	public synchronized void updateEthDevInfo(EthernetDevInfo info) {
		mSavedConfig = info;
		mConfigured = true;
	}

	public synchronized void ethSetDefaultConf() {
		updateEthDevInfo(new EthernetDevInfo());
	}

	public synchronized boolean ethConfigured() {
		return mConfigured;
	}

	public synchronized boolean isEthConfigured() {
		return mConfigured;
	}

	public String[] getDeviceNameList() {
		return DEVICE_NAMES.clone();
	}

	public int getTotalInterface() {
		return DEVICE_NAMES.length;
	}

	/**
	 * No DHCP client runs here, so the lease holds no addresses.
	 */
	public DhcpInfo getDhcpInfo() {
		return new DhcpInfo();
	}
}

/*
 * Stand-in for the player vendor's Ethernet interface configuration (android.net.ethernet), which
 * Android SDK 35 lacks. A fresh one is in "dhcp" mode on eth0.
 */
package android.net.ethernet;

public class EthernetDevInfo {
	private String mIfName = "eth0";
	private String mConnectMode = "dhcp";
	private String mIpAddress;
	private String mNetMask;
	private String mRouteAddr;
	private String mDnsAddr;

	public String getIfName() {
		return mIfName;
	}

	public void setIfName(String ifName) {
		mIfName = ifName;
	}

	public String getConnectMode() {
		return mConnectMode;
	}

	public void setConnectMode(String connectMode) {
		mConnectMode = connectMode;
	}

	public String getIpAddress() {
		return mIpAddress;
	}

	public void setIpAddress(String ipAddress) {
		mIpAddress = ipAddress;
	}

	public String getNetMask() {
		return mNetMask;
	}

	public void setNetMask(String netMask) {
		mNetMask = netMask;
	}

	public String getRouteAddr() {
		return mRouteAddr;
	}

	public void setRouteAddr(String routeAddr) {
		mRouteAddr = routeAddr;
	}

	public String getDnsAddr() {
		return mDnsAddr;
	}

	public void setDnsAddr(String dnsAddr) {
		mDnsAddr = dnsAddr;
	}
}

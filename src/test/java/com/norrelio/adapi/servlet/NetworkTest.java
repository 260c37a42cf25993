/*
 * Exercises the ethernet and wifi endpoints of the device API through the get and post helpers
 * inherited from ApiHarness, whose responses expose body, status, json() and array(). Ethernet
 * calls reach the in-memory EthernetManager that ConsoleHost registers, and wifi calls reach
 * Robolectric's WifiManager shadow, which ConsoleHost primes with an empty scan list and a fresh
 * DhcpInfo. Each test depends on the order of its own steps. The ethernet test reads the defaults
 * before writing a manual configuration, then toggles the enabled state. The wifi test relies on
 * ids being handed out as 0 and 1 in the order the networks are added.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NetworkTest extends ApiHarness {

	@Test
	public void ethernetManagerCallsKeepConfigAndState() throws Exception {
		// EthernetManager.getDeviceNameList holds the single name eth0, and the body is that array
		// as JSON text.
		assertEquals("[\"eth0\"]", get("/v1/ethernet/getDeviceNameList").body);
		// A fresh EthernetDevInfo starts in dhcp mode, so nothing may have been saved before this
		// read.
		assertEquals("dhcp", get("/v1/ethernet/getSavedEthConfig").json().getString("connectMode"));

		// The posted info names no interface, so the ifName check below expects the saved
		// configuration to still report eth0.
		post("/v1/ethernet/UpdateEthDevInfo", "{'info':{'connectMode':'manual','ipAddress':'10.0.0.5','netMask':'255.255.255.0'}}");
		JSONObject saved = get("/v1/ethernet/getSavedEthConfig").json();
		assertEquals("manual", saved.getString("connectMode"));
		assertEquals("10.0.0.5", saved.getString("ipAddress"));
		assertEquals("eth0", saved.getString("ifName"));
		// EthernetManager sets its configured flag only in updateEthDevInfo, so this reads true
		// only after the update above.
		assertEquals("true", get("/v1/ethernet/isEthConfigured").body);

		// The states 1 and 2 below are EthernetManager.ETH_STATE_DISABLED and ETH_STATE_ENABLED.
		post("/v1/ethernet/setEthEnabled", "{'enabled':false}");
		assertEquals("1", get("/v1/ethernet/getEthState").body);
		// A numeric 1 is expected to count as true, in the same way as a boolean.
		post("/v1/ethernet/setEthEnabled", "{'enabled':1}");
		assertEquals("2", get("/v1/ethernet/getEthState").body);
		// A value that is neither a boolean nor a number is expected to fail the request with
		// status 500, not to leave the state unchanged.
		assertEquals(500, post("/v1/ethernet/setEthEnabled", "{'enabled':'maybe'}").status);
	}

	@Test
	public void wifiNetworksAreAddedListedAndUpdatedByTheirId() throws Exception {
		// addNetwork answers the new networkId as its body: 0 for the first network and 1 for the
		// second. SSID and key values keep their embedded double quotes.
		assertEquals("0", post("/v1/wifi/addNetwork", "{'SSID':'\"lobby\"','preSharedKey':'\"secret\"','priority':1}").body);
		assertEquals("1", post("/v1/wifi/addNetwork", "{'SSID':'\"office\"','allowedKeyManagement':1}").body);

		JSONArray networks = get("/v1/wifi/getConfiguredNetworks").array();
		assertEquals(2, networks.length());
		// The list order is not relied on, so the office entry is picked by its quoted SSID.
		JSONObject office = networks.getJSONObject(0).getString("SSID").equals("\"office\"") ? networks.getJSONObject(0) : networks.getJSONObject(1);
		// The whole entry as listed, with networkId 1 and its allowedKeyManagement, is posted back
		// with two fields changed; updateNetwork answers the id it updated.
		office.put("priority", 7).put("wepKeys", new JSONArray().put("wepkey0"));
		assertEquals("1", post("/v1/wifi/updateNetwork", office.toString()).body);

		networks = get("/v1/wifi/getConfiguredNetworks").array();
		assertEquals(2, networks.length());
		for (int i = 0; i < networks.length(); i++) {
			JSONObject network = networks.getJSONObject(i);
			// Only network 1 is checked. Its allowedKeyManagement of 1, set at add time, must
			// survive the listing and re-posting round trip.
			if (network.getInt("networkId") == 1) {
				assertEquals(7, network.getInt("priority"));
				assertEquals("wepkey0", network.getJSONArray("wepKeys").getString(0));
				assertEquals(1, network.getInt("allowedKeyManagement"));
			}
		}
		// These two values come from the empty scan list and the zeroed DhcpInfo that ConsoleHost
		// sets on the wifi shadow.
		assertEquals("[]", get("/v1/wifi/getScanResults").body);
		assertEquals(0, get("/v1/wifi/getDhcpInfo").json().getInt("ipAddress"));
	}
}

/*
 * Stages Wi-Fi settings in static fields through the setters, checks them against the device's
 * saved networks, and writes them as a new saved network on commit. export reports the current
 * settings as a JSON array of name/value objects. init must run first, because it supplies the
 * Context and creates the lock the other methods take. isDirty compares the staged values with the
 * highest-priority saved network and with the key read from wpa_supplicant.conf. commit clears
 * m_istried on success, and reset discards everything staged.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigWifi {
	private static final String TAG = "ConfigWifi";
	/**
	 * Null until init creates it. reset, export, isDirty, commit and the setters hold its write
	 * lock while they touch the staged fields.
	 */
	protected static ReentrantReadWriteLock m_rwlock = null;
	/**
	 * Set by init and used only to obtain the WifiManager system service.
	 */
	protected static Context m_context = null;
	protected static void readLock(){
 		m_rwlock.readLock().lock();
 	}
 	protected static void readUnlock(){
 		m_rwlock.readLock().unlock();
 	}
 	protected static void writeLock(){
 		m_rwlock.writeLock().lock();
 	}
 	protected static void writeUnlock(){
 		m_rwlock.writeLock().unlock();
 	}
	

 	/**
 	 * Returns the highest priority among saved networks, or 0 when the list is null or empty;
 	 * commit adds 1 so its new network ranks above every saved one.
 	 */
 	private static int getMaxPriority() {
		WifiManager wfm = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);

		List<WifiConfiguration> configurednetworks = wfm.getConfiguredNetworks();
		int max_priority = 0;
		if(configurednetworks!=null&&configurednetworks.size()>0)
		{
			// Sorts the returned list in place, in descending order, so element 0 carries the
			// maximum.
			Collections.sort(configurednetworks, new WifiConfigComparator());
			max_priority = configurednetworks.get(0).priority;
		}
		return max_priority;
	}
 	
 	/**
 	 * Runs the command without a shell and reads all of standard error, which is logged, before
 	 * standard output. Each output line ends in a newline, plus one extra trailing newline. Any
 	 * exception yields an empty string.
 	 */
 	private static String executeShellCmd(String cmd)
	{
		try {
			Process proc = Runtime.getRuntime().exec(cmd);
			String err = "";
			String line;
			BufferedReader errreader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			while ((line=errreader.readLine())!=null)
			{
				err+=line+"\n";
			}
			err+="\n";
			errreader.close();
			Log.d(TAG, "err:"+err);
			String result = "";
			BufferedReader inreader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			while ((line=inreader.readLine())!=null)
			{
				result+=line+"\n";
			}
			result+="\n";
			inreader.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Reads the key of the saved network with the highest priority from wpa_supplicant.conf
	 */
	private static String getSavedPassword()
	{
		// A line containing network={ opens a block, and a psk= or wep_key0= line inside it
		// records the key. A priority line records the priority, and any line containing } closes
		// the block. On close, the key is kept only if the priority is strictly greater than the
		// best so far, so a tie keeps the earlier block. For example, priorities 0, 5 and 5 keep
		// the second block's key.
		try {
			String out = executeShellCmd("cat /data/misc/wifi/wpa_supplicant.conf");
			Log.d(TAG, "out length="+out.length());
			boolean insegment = false;
			String[] lines = out.split("\n");
			String password = null;
			String password_saved = null;
			int passwordorder = 0;
			// Starts below zero so a first block with no priority line, which counts as order 0,
			// is still accepted.
			int maxpasswordorder = -1;
			for (int i=0;i<lines.length;i++)
			{
				String value =lines[i];
				if (value==null)
				{
					break;
				}
				// The tests run in this order, so a line matching several of them is handled by
				// the first match; lower-casing is used only for matching, not for the stored
				// value.
				if (value.trim().toLowerCase().contains("network={"))
				{
					insegment = true;
				}
				else if (value.trim().toLowerCase().contains("psk=")||value.trim().toLowerCase().contains("wep_key0="))
				{
					if (insegment)
					{
						// Splits at the first = only, so any = inside the key is kept. The value
						// is stored as written, so a quoted passphrase keeps its quotes, matching
						// the form setPassword stores.
						password = value.trim().split("=", 2)[1];
					}
				}
				else if (value.trim().toLowerCase().contains("priority"))
				{
					if (insegment)
					{
						// A non-numeric value makes parseInt throw, which ends the scan and
						// returns null from the catch below.
						String intvalue = value.trim().split("=")[1];
						passwordorder = Integer.parseInt(intvalue);
					}
				}
				else if (value.trim().toLowerCase().contains("}"))
				{
					if (passwordorder>maxpasswordorder)
					{
						password_saved = password;
						maxpasswordorder = passwordorder;
						Log.d(TAG, "password ="+(password_saved!=null?"***":null));
						Log.d(TAG, "passwordorder ="+passwordorder);
					}
					insegment = false;
					password = null;
					passwordorder = 0;
				}
			}
			return password_saved;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static String generateipv4netmask(int prefixlength)
	{
		int mask = -1;
		mask <<= 32 - prefixlength;
		// The unsigned shift >>> keeps the top byte from turning negative, so 0xFF000000 yields
		// 255 rather than -1.
		String maskstring = Integer.toString((mask&0xFF000000)>>>24)+"."+Integer.toString((mask&0x00FF0000)>>>16)+"."+Integer.toString((mask&0x0000FF00)>>>8)+"."+Integer.toString(mask&0x000000FF);
		Log.d(TAG, "mask:"+maskstring);
		return maskstring;
	}
	
	/**
	 * Orders by descending priority. For example, o1 at 3 and o2 at 7 compare as 7 - 3 = 4, which
	 * places the priority-7 network first.
	 */
	public static class WifiConfigComparator implements Comparator<WifiConfiguration> {
		@Override
		public int compare(WifiConfiguration o1, WifiConfiguration o2) {
			return o2.priority - o1.priority;
		}			
	}
	
	 
	/**
	 *let config load resource
	 *@param context context to load resource
	 *@return true for load resource successfully,false for failed
	 **/
	public static boolean init(Context context)
	{
		// Each call creates a new lock; staged values are cleared only by reset.
		m_context = context;
		m_rwlock = new ReentrantReadWriteLock();	
		
		return true;
	}
	
	/**
	 * clean resource
	 *@return true of success,false for failed
	 */
	public static boolean reset()
	{
		// After this, isDirty and isValid both return false until a setter runs again.
		writeLock();
		m_istried = false;
		m_iswifienabled_dirty = null;
		m_isdhcpenabled_dirty = null;
		m_ssid_dirty = null;
		m_password_dirty = null;
		m_authmethod_dirty = null;
		writeUnlock();
		return true;
	}

	/**
	 * Export app configuration to json data
	 * @return json data
	 */
	public static JSONArray export()
	{
		JSONArray arr;
		try {
			writeLock();
			WifiManager wfm = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> configurednetworks = wfm.getConfiguredNetworks();
			// A null list is treated as having no saved networks, which yields only the two
			// enabled entries.
			if (configurednetworks == null) configurednetworks = Collections.emptyList();
            arr = new JSONArray();

            arr.put(new JSONObject().put("name","net.wifi.enabled").put("value",wfm.isWifiEnabled()));
            // DHCP is always reported as enabled; it is not read from the device.
            arr.put(new JSONObject().put("name","net.wifi.dhcp.enabled").put("value",true));
            Collections.sort(configurednetworks, new WifiConfigComparator());
            
            int count = 0;
            String keyprefix = null;
            // The highest-priority network gets the net.wifi. prefix, plus IP, netmask, gateway
            // and DNS entries. Each later network gets net.wifi.alt1., net.wifi.alt2. and so on,
            // with only SSID and authentication entries.
            for(WifiConfiguration config : configurednetworks)
            {
            	if (count==0)
            	{
            		keyprefix="net.wifi.";
            		String wifiip = null;
            		String wifigateway = null;
            		String wifimask=null;
            		String wifidnses=null;
            		try{
		    				// linkProperties is read by reflection as a public field. If any step
		    				// throws, values not yet read stay null. org.json drops a null value,
		    				// so those objects hold only a name.
		    				Class<?> wificonfigclass = Class.forName("android.net.wifi.WifiConfiguration");
		    				Field linkprop = wificonfigclass.getField("linkProperties");
		    				LinkProperties curlinkProperties = (LinkProperties)linkprop.get(config);
		    				Iterator<LinkAddress> iterator = curlinkProperties.getLinkAddresses().iterator();
		    				// Only the first link address is used, both for the IP and for the
		    				// prefix length behind the netmask.
		    				if (iterator.hasNext())
		    				{
		    					LinkAddress linkAddress = iterator.next();
		    					wifiip = linkAddress.getAddress().getHostAddress();
		    					int netprefixlength = linkAddress.getNetworkPrefixLength();
		    					wifimask = generateipv4netmask(netprefixlength);
		    				}
		    				// The gateway comes from the first default route and stays null if
		    				// there is none.
		    				for (RouteInfo route:curlinkProperties.getRoutes())
		    				{
		    					if (route.isDefaultRoute())
		    					{
		    						wifigateway = route.getGateway().getHostAddress();
		    						break;
		    					}
		    				}
		    				// At most two DNS servers are reported, joined by a comma with no
		    				// space.
		    				Iterator<InetAddress> dnsIterator = curlinkProperties.getDnsServers().iterator();
		    				if (dnsIterator.hasNext())
		    				{
		    					wifidnses = dnsIterator.next().getHostAddress();
		    				}
		    				if (dnsIterator.hasNext())
		    				{
		    					wifidnses+=","+dnsIterator.next().getHostAddress();
		    				}
		    			
            		}
            		catch(Exception e)
    				{
    					Log.e(TAG, "get linkProperties failed");
    				}
            		arr.put(new JSONObject().put("name",keyprefix+"dhcp.ip").put("value",wifiip));
            		arr.put(new JSONObject().put("name",keyprefix+"netmask").put("value",wifimask));
            		arr.put(new JSONObject().put("name",keyprefix+"gateway").put("value",wifigateway));
            		arr.put(new JSONObject().put("name",keyprefix+"dnsServers").put("value",wifidnses));
            	}
            	else
            	{
            		keyprefix = "net.wifi.alt"+count+".";
            	}
            	arr.put(new JSONObject().put("name",keyprefix+"ssid").put("value",config.SSID));
            	String method;
            	// The tests run in this order, so a network allowing WPA_PSK is reported as WPAPSK
            	// even if it also has a WEP key; isDirty classifies networks the same way.
            	if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK))
            	{
            		method="WPAPSK";
            	}
            	else if (config.wepKeys!=null&&config.wepKeys[0]!=null)
            	{
            		method="WEP";
            	}
            	else if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP))
            	{
            		method="EAP";
            	}
            	else
            	{
            		method="OPEN";
            	}
            	arr.put(new JSONObject().put("name",keyprefix+"authentication").put("value",method));
            	count++;
            }
			writeUnlock();
		} catch (Exception e) {
			// The lock is released on this path too, and the partial array is discarded, so the
			// method returns null.
			writeUnlock();
			e.printStackTrace();
			arr = null;
		}

		return arr;
	}
	
	/**
	 * A null staged value means the setting was not given. For the enabled state, that makes
	 * isDirty skip the comparison and commit restore the original state.
	 */
	private static Boolean m_iswifienabled_dirty = null;
	private static Boolean m_isdhcpenabled_dirty = null;
	
	private static String m_ssid_dirty = null;
	private static String m_authmethod_dirty = null;
	private static String m_password_dirty = null;
	/**
	 * True once any setter runs; false after reset or a successful commit.
	 */
	private static boolean m_istried = false;
	
	/**
	 * Check if the property set is valid
	 * @return true for valid, false for invalid
	 */
	public static boolean  isValid()
	{
		// Valid means a setter ran, DHCP was not staged as disabled, the SSID and method are set,
		// and a password is set unless the method is OPEN. For example, setSSID and
		// setAuthentication("WPA2") without setPassword is invalid. isDirty calls this while
		// holding the write lock.
		return m_istried&&(m_isdhcpenabled_dirty==null||m_isdhcpenabled_dirty)&&m_ssid_dirty!=null&&m_authmethod_dirty!=null&&(m_authmethod_dirty.equals("OPEN")||m_password_dirty!=null);
	}
	
	/**
	 * Check if dirty
	 * @return true for dirty, false for not dirty
	 */
	public static boolean isDirty()
	{
		writeLock();
		boolean isdirty = false;
		if (!m_istried)
		{
			writeUnlock();
			return false;
		}
		if (!isValid())
		{
			writeUnlock();
			Log.i(TAG,"Check Dirty: Data not valid");
			return true;
		}
			
		WifiManager wfm = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configurednetworks = wfm.getConfiguredNetworks();
		if (configurednetworks == null) configurednetworks = Collections.emptyList();
		Collections.sort(configurednetworks, new WifiConfigComparator());
		WifiConfiguration firstconfig=null;
		Log.d(TAG, "save profile:"+configurednetworks.size());
		if (configurednetworks.size()>0)
		{
				firstconfig = configurednetworks.get(0);
		}
		// With no saved network at all, valid staged settings count as dirty.
		if (firstconfig==null)
		{
			writeUnlock();
			return true;
		}
		  
		boolean iswifienabled = wfm.isWifiEnabled();
		// The enabled state is compared only when it was staged.
		if (m_iswifienabled_dirty!=null&&iswifienabled!=m_iswifienabled_dirty)
		{
			isdirty = true;
		}
		
		String ssid = firstconfig.SSID;
		// The key comes from wpa_supplicant.conf. A null result, as for a file with no key line,
		// always marks the settings dirty below.
		String password = getSavedPassword();
		String authmethod;
		if (firstconfig.allowedKeyManagement.get(KeyMgmt.WPA_PSK))
		{
			authmethod="WPAPSK";
		}
		else if (firstconfig.wepKeys!=null&&firstconfig.wepKeys[0]!=null)
		{
			authmethod="WEP";
		}
		else if (firstconfig.allowedKeyManagement.get(KeyMgmt.WPA_EAP))
		{
			authmethod="EAP";
		}
		else
		{
			authmethod="OPEN";
		}
		Log.d(TAG,(password!=null?"***":null)+":"+(m_password_dirty!=null?"***":null));
		Log.d(TAG,authmethod+":"+m_authmethod_dirty);
		Log.d(TAG,ssid+":"+m_ssid_dirty);
		// Both sides are quoted, because setSSID adds quotes and WifiConfiguration holds a plain
		// SSID in quotes.
		if (!ssid.equals(m_ssid_dirty))
		{
			isdirty = true;
		}
		
		if (!authmethod.equals(m_authmethod_dirty))
		{
			isdirty = true;
		}
		
		if (password==null||!password.equals(m_password_dirty))
		{
			isdirty = true;
		}

		writeUnlock();
		return isdirty;
	}

	/**
	 * Enable or disable Wifi function
	 * @param enabled true for enable,false for disable
	 * @return true of success, false for failed
	 */
	public static boolean setEnableWifi(boolean enabled) 
	{
		// Each setter only records its value and sets m_istried; nothing reaches the system until
		// commit.
		writeLock();
		m_istried= true;
		m_iswifienabled_dirty = enabled;
		writeUnlock();
		return true;
	}
	
	/**
	 * Enable or disable Wifi DHCP function
	 * @param enabled true for enable,false for disable
	 * @return true of success, false for failed
	 */
	public static boolean setEnableDHCP(boolean enabled) 
	{
		writeLock();
		m_istried= true;
		m_isdhcpenabled_dirty = enabled;
		writeUnlock();
		return true;
	}
	
	/**
	 * Set the Wifi SSID to connect
	 * @param ssid new ssid to connect to
	 * @return true of success,false for failed
	 */
	public static boolean setSSID(String ssid)
	{
		writeLock();
		m_istried= true;
		// For example, "Home" is stored as "\"Home\"".
		m_ssid_dirty = "\""+ssid+"\"";
		writeUnlock();
		return true;
	}
	
	/**
	 * Set the Wifi password to connect
	 * @param password new password to connect with
	 * @return true of success,false for failed
	 */
	public static boolean setPassword(String password)
	{
		writeLock();
		m_istried= true;
		// The quotes make commit pass the value as an ASCII passphrase, and they match the quoted
		// psk value that getSavedPassword returns.
		m_password_dirty = "\""+password+"\"";
		writeUnlock();
		return true;
	}
	

	/**
	 * Set the authentication method to use when connect
	 * @param auth authentication method containing WPA or WEP, others for open
	 * @return true of success,false for failed
	 */
	public static boolean setAuthentication(String auth)
	{
		writeLock();
		m_istried = true;
		// Matching is case-sensitive and tests WPA first: "WPA2" becomes WPAPSK, "WEP" becomes
		// WEP, and "wep" or "EAP" become OPEN.
		if (auth.contains("WPA"))
			m_authmethod_dirty="WPAPSK";
		else if(auth.contains("WEP"))
			m_authmethod_dirty="WEP";
		else 
			m_authmethod_dirty="OPEN";
		writeUnlock();
		return true;
	}
	
	/**
	 * Apply all set one time
	 * @return true for success,false for failed
	 */
	public static boolean commit()
	{
		try {
			writeLock();
			final WifiConfiguration wificonfig = new WifiConfiguration();
			WifiManager wfm = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);
			wificonfig.SSID = m_ssid_dirty;
			// WPAPSK sets PSK key management and the passphrase. WEP sets key management NONE and
			// fills key slot 0. OPEN sets neither.
			if(m_authmethod_dirty.contains("WPA"))
			{
				wificonfig.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
				wificonfig.preSharedKey=m_password_dirty;
			}
			else if(m_authmethod_dirty.contains("WEP"))
			{
				wificonfig.allowedKeyManagement.set(KeyMgmt.WPA_PSK, false);
				wificonfig.allowedKeyManagement.set(KeyMgmt.NONE, true);
				wificonfig.wepKeys[0]=m_password_dirty;
				wificonfig.wepTxKeyIndex=0;
			}
			// Both open and shared-key authentication algorithms are allowed for every method.
			wificonfig.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
			wificonfig.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
			wificonfig.priority = getMaxPriority()+1;
			int networkid=-1;
			
			boolean iswifienabled_orig = wfm.isWifiEnabled();
			// Wi-Fi is switched on so addNetwork can run; its state is set again below.
			wfm.setWifiEnabled(true);
			
			// addNetwork is tried up to three times, 500 ms apart, because Wi-Fi was only just
			// switched on above. Returns false if every attempt fails.
			for (int i=0;i<3;i++)
            {	
				networkid = wfm.addNetwork(wificonfig);
				if (networkid>=0)
					break;
				Thread.sleep(500);
            }
			if (networkid>=0)
			{
				// true disables the other networks so the device joins this one, and
				// saveConfiguration persists the list.
				wfm.enableNetwork(networkid, true);
				wfm.saveConfiguration();
			}
			else
			{
				Log.e(TAG, "add wifi failed");
			}
			
			// A staged enabled state wins. Otherwise Wi-Fi returns to the state it had before
			// commit.
			if (m_iswifienabled_dirty!=null)
			{
				wfm.setWifiEnabled(m_iswifienabled_dirty);
			}
			else
			{
				wfm.setWifiEnabled(iswifienabled_orig);
			}
			
			// Clearing this makes isDirty() return false until a setter is called again. When the
			// network could not be added, or on an exception, it stays true, so the staged values
			// remain pending.
			m_istried = networkid<0;
			writeUnlock();
			return networkid>=0;
		} catch (Exception e) {
			m_istried = true;
			writeUnlock();
		}
		return false;
	}
	
}

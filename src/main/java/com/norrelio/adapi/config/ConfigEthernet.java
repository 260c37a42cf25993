/*
 * Reads and changes the wired Ethernet setup through the platform EthernetManager: enabled state,
 * DHCP or static address, netmask, gateway and DNS. Setters store requested values in the *_dirty
 * fields under the write lock and set m_istried. refresh loads the live values into the plain
 * fields, from the DHCP lease when Ethernet is up with DHCP, else from the saved config. isValid,
 * isDirty and export work on these two sets, and commit writes the requested set to the manager.
 * init must run first to create the lock. refresh must have run before commit, since only refresh
 * fetches the manager.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.ethernet.EthernetDevInfo;
import android.net.ethernet.EthernetManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigEthernet {
	
	
    private static final String TAG = "ConfigEthernet";
    
    /**
     * Requested values; null, or an empty list for DNS, means that item was not requested since
     * reset.
     */
    private static Boolean m_isdhcpenabled_dirty = null;
    private static Boolean m_isethenabled_dirty = null;
    private static String m_ip_dirty = null;
    private static String m_gateway_dirty = null;
    private static String m_mask_dirty = null;
    /**
     * Holds at most one entry, since setDNSServers keeps only the first.
     */
    private static List<String> m_dnsservers_dirty = new Vector<String>();
    
    private static boolean m_istried = false;
    
    /**
     * Live values written by refresh. A failed refresh, or one with no saved config, leaves the
     * previous address values in place.
     */
    private static boolean m_isdhcpenabled;
    private static boolean m_isethenabled;
    private static String m_ip;
    private static String m_gateway;
    private static String m_mask;
    private static List<String> m_dnsservers = new Vector<String>();
    
    
    protected static Context m_context;
    protected static ReentrantReadWriteLock m_rwlock;
    
    protected static void readLock() {
        m_rwlock.readLock().lock();
    }

    protected static void readUnlock() {
        m_rwlock.readLock().unlock();
    }    
    
    
    protected static void writeLock() {
        m_rwlock.writeLock().lock();
    }

    protected static void writeUnlock() {
        m_rwlock.writeLock().unlock();
    }
    
    
    
	
	/**
	 * Null until refresh has run once.
	 */
	private static EthernetManager m_ethmgr;

	
	
	/**
	 * The int is taken as four bytes, so a mask such as 255.255.0.0 keeps its zero bytes. 0 (no
	 * address) yields no bytes, which getByAddress rejects, so null is returned.
	 */
	private static String parseByteAddress(int ip){
		
		String ipv4 = null;
		try {
			// the address int is little-endian, so reverse the bytes
			byte[] bb = (ip == 0) ? new byte[0] : ByteBuffer.allocate(4).putInt(ip).array();
			// Example: the int 0x04030201 is put as bytes 04 03 02 01, and reversing gives 01 02
			// 03 04, which prints as 1.2.3.4.
			for(int i=0; i<bb.length/2; i++)
			{
			    byte temp = bb[i];
			    bb[i] = bb[bb.length-i-1];
			    bb[bb.length-i-1] = temp;
			}
			InetAddress byteAddress = InetAddress.getByAddress(bb);
			// For an address built from bytes the host part of toString is empty, so removing the
			// slash leaves the dotted form.
			ipv4 = byteAddress.toString().replace("/", "");
			
		} catch (UnknownHostException e) {
			// Do nothing
		}
		
		return ipv4;
	}
	
	
    
	public static boolean init(Context c){
		
		m_context = c;
		
		m_rwlock = new ReentrantReadWriteLock();
		
		
		return true;
	}
    
    /**
     * Clears the requested values and m_istried; the live values are replaced only by the next
     * refresh.
     */
    public static boolean reset(){
    	
    	writeLock();
    	
    m_istried = false;
    
    m_isdhcpenabled_dirty = null;
    m_isethenabled_dirty = null;
    m_ip_dirty = null;
    m_gateway_dirty = null;
    m_mask_dirty = null;
    m_dnsservers_dirty.clear();
    
    	writeUnlock();
    	
    	return true;
    }
  
  /**
   * Takes no lock itself; export and isDirty call it while holding the write lock. Any exception
   * is caught and yields false.
   */
  public static boolean refresh(){
	  
	  try{

			m_ethmgr=((EthernetManager)m_context.getSystemService("ethernet"));
			
			
			m_isethenabled = (m_ethmgr.getEthState() == EthernetManager.ETH_STATE_ENABLED);
	
			EthernetDevInfo ethernetinfo = m_ethmgr.getSavedEthConfig();
			
			if(ethernetinfo != null){
				
				// Any connect mode other than "dhcp" counts as static.
				m_isdhcpenabled = ethernetinfo.getConnectMode().equals("dhcp");
				
				
				if(m_isethenabled && m_isdhcpenabled)
				{
					
					
					DhcpInfo dhcpinfo = m_ethmgr.getDhcpInfo();
					
					m_ip = parseByteAddress(dhcpinfo.ipAddress);
					m_mask = parseByteAddress(dhcpinfo.netmask);
					m_dnsservers.clear();
					
					// Zero lease entries parse to null and are skipped, so the list ends with 0, 1
					// or 2 servers.
					if(parseByteAddress(dhcpinfo.dns1) != null)
						m_dnsservers.add(parseByteAddress(dhcpinfo.dns1));
					if(parseByteAddress(dhcpinfo.dns2) != null)
						m_dnsservers.add(parseByteAddress(dhcpinfo.dns2));
					m_gateway = parseByteAddress(dhcpinfo.gateway);
					
					
					
				}
				else{
					// The saved config carries one DNS address, so the list gets exactly one entry
					// here.
					m_ip = ethernetinfo.getIpAddress();
					m_mask = ethernetinfo.getNetMask();
					m_dnsservers.clear();
					m_dnsservers.add(ethernetinfo.getDnsAddr());
					m_gateway = ethernetinfo.getRouteAddr();
					
				}
				
				
				
				
			}
			
	  }catch(Exception e){
		  e.printStackTrace();
		  
		  return false;
	  }
	  
	  return true;
	  
	  
  }
	
  /**
   * Refreshes first, so live values are reported, not requested ones. DNS servers A and B are
   * joined as "A,B", skipping null entries.
   */
  public static JSONArray export(){
	  
	  try{

		  writeLock();
		  refresh();

		  JSONArray arr = new JSONArray();
		  
		  arr.put(new JSONObject().put("name","net.ethernet.enabled").put("value", m_isethenabled ));
		  arr.put(new JSONObject().put("name","net.ethernet.dhcp.enabled").put("value", m_isdhcpenabled ));
		  
			String dnsservers = "";
		  arr.put(new JSONObject().put("name","net.ethernet.ip").put("value", m_ip ));
		  arr.put(new JSONObject().put("name","net.ethernet.netmask").put("value", m_mask ));
		  arr.put(new JSONObject().put("name","net.ethernet.gateway").put("value", m_gateway ));
		  
		  if(m_dnsservers.size() >0){
		  for(String dns: m_dnsservers){
			  if(dns != null){
				  dnsservers += dns + ",";
			  }
		  }
			  if(!dnsservers.equals(""))
			  dnsservers = dnsservers.substring(0,dnsservers.lastIndexOf(","));
		  }   
		  arr.put(new JSONObject().put("name","net.ethernet.dnsServers").put("value", dnsservers ));
		  writeUnlock();
		  
		  return arr;
	  }catch(Exception e){
		  writeUnlock();
		  e.printStackTrace();
		  return null;
	  }

  }
  
  /**
   * Requesting only the enabled state leaves the DHCP request null, which counts as valid.
   */
  public static boolean isValid(){
	  boolean ret = !m_istried // if not tried, just return true, if dirty, check valid
			  
			  ||
	  m_isdhcpenabled_dirty == null
	  || m_isdhcpenabled_dirty // if dirty and dhcp enabled, just return true, otherwise, check
			  
			  || // if dirty and dhcp disabled, check all other fields for non null
			  (m_ip_dirty != null && m_mask_dirty != null && m_gateway_dirty!= null && m_dnsservers_dirty.size() > 0);
	  
	  return ret;
	  
  }
  
  /**
   * An invalid request is reported dirty without reading live state. Otherwise each requested item
   * is compared with the freshly refreshed live value, and address fields only when static mode
   * was requested. An exception counts as not dirty.
   */
  public static boolean isDirty(){
	  
	  boolean isdirty = false;
	  
	  try{
	  
		  writeLock();
	  
	  if(!m_istried){
		  writeUnlock();
		  Log.d(TAG,"not tried");
		  return false;
	  }
	  

	  
	  if(!isValid()){
		  writeUnlock();
		  Log.i(TAG,"Check Dirty: Data not valid");
		  return true;
	  }
	  
	  refresh();
	  
	  
	  Log.d(TAG,"dhcp enabled:" + m_isdhcpenabled + "," + m_isdhcpenabled_dirty);

	  
	  if(m_isethenabled_dirty != null && m_isethenabled!= m_isethenabled_dirty){
		  isdirty = true;
	  }
	  if(m_isdhcpenabled_dirty != null && m_isdhcpenabled!= m_isdhcpenabled_dirty){
		  isdirty = true;
	  }
	  if(m_isdhcpenabled_dirty != null && !m_isdhcpenabled_dirty){
		  
		  // A null live value counts as different even when the requested value is also null.
		  if(m_ip == null || !m_ip.equals(m_ip_dirty) )
			  isdirty = true;
		  if(m_gateway == null || !m_gateway.equals(m_gateway_dirty))
			  isdirty = true;
		  if(m_mask == null || !m_mask.equals(m_mask_dirty))
			  isdirty = true;
		  
		  if(m_dnsservers_dirty.size() != m_dnsservers.size()){
			  isdirty = true;
		  }
		  else {
			 Log.d(TAG,"DNS size : " + m_dnsservers.size());
			  Log.d(TAG,"DNS dirty size : " + m_dnsservers_dirty.size());
		  
		  // Sorting makes the comparison order-free but reorders both lists in place. The sizes
		  // are equal on this path, so index i is in range for both.
		  Collections.sort(m_dnsservers);
			  Collections.sort(m_dnsservers_dirty);
		  for(int i=0;i<m_dnsservers.size();i++)
					  {
			  if(m_dnsservers.get(i) == null)
				  Log.d(TAG,"DNS null");
			  if(m_dnsservers_dirty.get(i)==null)
				  Log.d(TAG,"DNS dirty null");
		  
				  if(m_dnsservers.get(i) == null || !m_dnsservers.get(i).equals(m_dnsservers_dirty.get(i))){
					isdirty = true;
				  
				  }
					  }
			  }
	  }
	  
	  writeUnlock();
	  
	  }catch(Exception e){
		  e.printStackTrace();
		  writeUnlock();
		  isdirty = false;
	  }
	  
	  return isdirty ;
  }
  
    /**
     * Returns false without touching the manager when nothing was tried. On an exception m_istried
     * is still cleared and false is returned.
     */
    public static boolean commit(){
    	try{

		writeLock();
		boolean ret = m_istried ;
    		if(!ret){
    			writeUnlock();
  	      return false;
    		}
    	
	    // A fresh EthernetDevInfo is filled from the requested values. When DHCP was not requested,
	    // the saved config stays as it is and only the enabled state below is applied.
	    EthernetDevInfo ethernetinfo = new EthernetDevInfo();

    	
    	boolean isdhcp = ethernetinfo.getConnectMode().equals("dhcp");
    	if(m_isdhcpenabled_dirty != null){  			
    		isdhcp = m_isdhcpenabled_dirty;
    	}    	

		if(m_isdhcpenabled_dirty == null){
			Log.d(TAG, "only the enabled state was requested, the saved config stays");
		}
		else if(isdhcp){
	    	ethernetinfo.setIfName("eth0");
			ethernetinfo.setConnectMode("dhcp");
	    	ethernetinfo.setIpAddress(null);
	    	ethernetinfo.setNetMask(null);
	    	ethernetinfo.setRouteAddr(null);
	    	m_ethmgr.updateEthDevInfo(ethernetinfo);
    	}
    	else // not dhcp, static ip
    	{
    		// update ethernet info
	    	ethernetinfo.setIfName("eth0");
			ethernetinfo.setConnectMode("manual");
			ethernetinfo.setIpAddress(m_ip_dirty);
			ethernetinfo.setNetMask(m_mask_dirty);
			ethernetinfo.setRouteAddr(m_gateway_dirty);
			// Only one DNS server is written; an empty requested list throws here, and the catch
			// turns that into false.
			ethernetinfo.setDnsAddr(m_dnsservers_dirty.get(0));

			m_ethmgr.updateEthDevInfo(ethernetinfo);
			
    		
    	}
    	// The enabled state is applied after any config update, and on its own when that was the
    	// only request.
    	if(m_isethenabled_dirty != null)
			m_ethmgr.setEthEnabled(m_isethenabled_dirty);
    	
    	m_istried = false;
    	writeUnlock();
    	}catch(Exception e){
    		e.printStackTrace();
    		m_istried = false;
    		writeUnlock();
    		return false;
    	}
    	return true;
    	
    }

  

  /**
   * Each setter only records its request and sets m_istried; nothing reaches the manager until
   * commit.
   */
  public static boolean setEnableEthernet(boolean enable){  
	  writeLock();
	  m_istried =true;  
	  m_isethenabled_dirty = enable;
	  
	  writeUnlock();
	  return true;
  }
  
  
  public static boolean setEnableDHCP(boolean enable){     	
	  
	  writeLock();
	  
	  m_istried =true;
Log.d(TAG,"dhcp enabled:" + enable);
	  m_isdhcpenabled_dirty = enable;

	  writeUnlock();
	  return true;
  }
  
  public static boolean setIP(String ip){    
	  writeLock();
	  
	  m_istried =true;
	  m_ip_dirty = ip;
	  
	  writeUnlock();
	  
	  return true;
  }
  
  public static boolean setDNSServers(String[] dnsservers){  	
	  writeLock();
	  
	  m_istried =true;
	  
	  m_dnsservers_dirty.clear();

	  // Only the first entry is taken. An empty array or a null entry leaves the pending list empty.
	  int MAX_DNS_COUNT = 1;
	  
		  for(int i=0;i<MAX_DNS_COUNT && i<dnsservers.length;i++)
		  {
			  if(dnsservers[i] != null)
				  m_dnsservers_dirty.add(dnsservers[i]);
		  }
	  
	  writeUnlock();
	  
	  return true;
  }
  
  public static boolean setGateway(String gateway){  	
	  
	  writeLock();
	  m_istried =true;
	  
	  m_gateway_dirty = gateway;

	  writeUnlock();

	  return true;
  }
  
  
  public static boolean setNeworkMask(String mask){  	
	  
	  writeLock();
	  
	  m_istried =true;
	  
	  m_mask_dirty = mask;
	  
	  writeUnlock();

	  return true;
  }

}

package org.miririo.reeldroid.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.miririo.reeldroid.data.channel.Channel;
import org.miririo.reeldroid.data.device.Device;
import org.miririo.reeldroid.data.epg.Epg;
import org.miririo.reeldroid.data.epg.EpgData;
import org.miririo.reeldroid.db.DeviceDatabase;

/**
 * All state is static, so every instance shares one device list, and constructing a new instance
 * reloads that list from the database.
 */
public class DeviceManager {
	
	/**
     * The file to read the ARP cache from.
     */
    private static final String ARP_CACHE = "/proc/net/arp";
    /**
     * The scan pings 254 addresses in turn, so with 40 ms each the pings alone can take about 254
     * × 40 = 10160 ms, before any socket connects.
     */
    private static final int MAX_PING_TIMEOUT_MS = 40;
    /**
     * Known devices get up to 1000 ms each to answer a ping on refresh.
     */
    private static final int MAX_PING_REFRESH_TIMEOUT_MS = 1000;
	private static ArrayList<Device> m_deviceList;
	private static Device m_ActiveDevice;
	private static Context m_context;
	private static Svdrp m_svdrp;
	private static DeviceDatabase m_deviceDb;
	private static CountDownTimer m_refreshTimer;
	private static AsyncTask<Void, Void, Boolean> m_updateTask ;
	private SharedPreferences m_preferences;
	/**
	 * Listeners are keyed by class name, so only one listener per class is kept; a second instance
	 * of the same class is ignored.
	 */
	private static HashMap <String,OnDeviceUpdateListener> m_refreshClients = new HashMap <String, OnDeviceUpdateListener> ();	
	private OnDeviceUpdateListener  onDeviceUpdateListener;
	private static boolean m_deviceManagerStatus = false;
	
    public interface OnDeviceChangeListener {
    	public void OnPrimaryDeviceChanged (Device device);
     	public void OnNewDeviceFound (ArrayList <Device> device);
    }
    
    public interface OnDeviceUpdateListener  {
    	public void onDeviceRefresh (ArrayList <Device> devices);
    }
    
    
	public DeviceManager (Context context){
		m_context = context;			
		init();
	}
	
	private void init () {
		m_deviceList = new ArrayList<Device>();
		m_deviceDb = new DeviceDatabase(m_context);
		m_preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
		loadFromDatabase ();
		m_deviceManagerStatus = true;
	}
	
	// Getters and setters
	public final ArrayList<Device> get_deviceList() {
		return m_deviceList;
	}
	
	
	/** This method will scann over your subnet in order to find
	 * running VDR devices on your subnet
	 * @param defaultPort
	 * @return
	 */
	public synchronized static ArrayList<Device>  findVDRHosts(int defaultPort) {
		
        // Lets use the standard port of VRD
        Integer dPort = defaultPort;
        if (dPort == null) {
                dPort = 2001;
        }

        ConnectivityManager conMgr = (ConnectivityManager) m_context.getSystemService (Context.CONNECTIVITY_SERVICE);
	    WifiManager wifiManager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
        boolean wifiStatus = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        
        if (wifiStatus) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // WifiInfo gives the address with the first octet in the low byte. intToBaseIp keeps
            // the three low bytes and ends with a dot so that a host number can be appended.
            String baseIp = intToBaseIp(wifiInfo.getIpAddress());
            // not all addresses in the /24 subnet can really be used for clients
            for (Integer i=1; i<= 254 ; i++) {
                try {
                	// generate actual name
                	InetAddress ia = InetAddress.getByName(baseIp+i.toString());
                	// try to find host based on ip
                	findHost(ia, dPort, MAX_PING_TIMEOUT_MS);
                } catch (UnknownHostException e) {
                    // Ok not to handle this exception.
                }
            }
            
            // If we could find only one device we will parametrically set
            // and activate it
            if (m_deviceList!= null && m_deviceList.size() == 1)
            	setActiveDevice (m_deviceList.get(0));
            
            if (m_deviceList!= null && m_deviceList.size() > 1)
            	refreshDatabase();
            
            return m_deviceList;
        }
        // Without a connected Wi-Fi network no scan runs and the result is null.
        return null;
	}
	
	/**
	 * Try to find host 
	 * @param name
	 * @param port
	 * @param pingTimeout
	 * @return
	 */
	public static Device findHost(String name, int port, int pingTimeout) {
		InetAddress ia;
	    try {
	    	ia = InetAddress.getByName(name);	
	    }
	    catch (java.net.UnknownHostException e) {
	      return null;
	    }
	    return findHost (ia, port, pingTimeout);
    }

	/**
	 * Find host on network
	 * @param ia
	 * @param port
	 * @param pingTimeout
	 * @return
	 */
	public static Device findHost(InetAddress ia, int port, int pingTimeout) {
		
	    try {
	      boolean rv = ia.isReachable(pingTimeout);
	      
	      if (rv) {
	    	  Device device = new Device ();
	    	  try {
	    		// A plain TCP connect to the port is the only VDR check. Any failure from here on,
	    		// including the SVDRP queries below, makes the host count as not found.
	    		Socket serverSocket = new Socket(ia, port);  
	    		serverSocket.close ();
	    		
	    		device.set_ip_address (ia.getHostAddress());
	    		device.set_mac_address (getMacFromArpCache(ia.getHostAddress()));
	    		device.set_port(port);
	    		device.set_pingStatus(rv);
	    		device.set_vdrStatus(true);
	    		device.set_name(getHostName(device));
	    		device.set_volume(getVolume (device));
			
	    		boolean alreadyExists = false;
	    		// Duplicates are matched by MAC address, or by IP address for a listed device
	    		// without one; a device that is already listed is still returned but is not added
	    		// again.
	    		for (Device d : m_deviceList)
	    			if (d.get_mac_address() == null ? d.get_ip_address().equals(device.get_ip_address())
	    					: d.get_mac_address().equals(device.get_mac_address()))
	    				alreadyExists = true;
	    		if (!alreadyExists)
	    			m_deviceList.add (device);

	    		// The first VDR found becomes active only when no device is active yet.
	    		if (m_ActiveDevice == null) {
	    			setActiveDevice (device);
	    			device.set_is_active(true);
	    		}
	    	  }
	    	  catch (Exception ee) {
	    		  return null;
	    	  }
	    	  return device;
	    	  
	      }
	    }
	    catch (Exception e) {
	    	
	    }
	    
	    return null;
	}

	/**
	 * Convert ipaddress to baseip
	 * @param ip_address
	 * @return
	 */
	public static String intToBaseIp(int ip_address) {
		return (ip_address & 0xFf) +"."+
    		   ((ip_address >> 8)&0xFf) + "." + 
    		   ((ip_address >> 16)&0xFf)+
			".";

	}
	
	/**
     * Looks up the MAC address associated with the given IP address from the
     * ARP Cache.
     * 
     * @param searchIP
     *            The IP address to find the MAC address
     *            for.  
     * @return The MAC address in the form XX:XX:XX:XX:XX:XX, or null if the MAC address
     *         could not be found or the IP address was invalid.
     */
    public static String getMacFromArpCache(String searchIP) {
        if (searchIP == null) {
            return null;
        }
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(ARP_CACHE));
            String line;
            while ((line = br.readLine()) != null) {
                // In /proc/net/arp the first column is the IP and the fourth is the hardware
                // address. The header line never equals an IP, so it is passed over.
                String[] splitted = line.split(" +");
                if ((splitted != null) && (splitted.length >= 4)) {
                    String ip = splitted[0];
                    if (searchIP.equals(ip)) {
                        String mac = splitted[3];
                        // Only the first row for this IP counts; a badly formed MAC returns null
                        // without reading further.
                        if (mac.matches("..:..:..:..:..:..")) {
                        	// if we have found valid MAC address
                            return mac;
                        } else {
                            return null;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
            }
        }
        return null;
    }
    
    
    private static String getHostName (Device device) {
    	// the host name is taken from the first "220 " line of the disk status reply
    	Svdrp svdrp = new Svdrp (device);
    	String ret = svdrp.sendCmd("STAT disk");
    	// Without a reply the device keeps the name it has (none for a host new to a scan).
    	if (ret==null)
    		return device.get_name();
		// The name is the word after "220 ", so "220 vdrhost SVDRP ..." gives "vdrhost".
		String[] lines = ret.split("\\n");
		for (String line : lines) {
			if (line.regionMatches(0, "220 ", 0, 4)) {
				String pattern = "220 (.+?) .*";
				String info = line.replaceAll(pattern, "$1");
				return info;
			}
		}  	
    	return null;
    }
    
    private static String getVolume (Device device) {
    	Svdrp svdrp = new Svdrp (device);
    	String ret = svdrp.sendCmd("VOLU ");
    	if (ret==null)
    		return null;
    	Pattern p = Pattern.compile("250 Audio volume is (\\d+)");
		Matcher m = p.matcher(ret);
		// If the reply matches several times, the last volume read wins.
		while (m.find()) {
			ret = m.group(1);
		}
    	return ret;
    }
    
    private static Channel getActiveChannel (Device device) {
    	Svdrp svdrp = new Svdrp (device);
    	String ret = svdrp.sendCmd("CHAN ");
    	Channel channel = new Channel ();
    	if (ret==null)
    		return null;
    	// Expects "250 <number> <name>". Without a match the channel keeps its defaults, and
    	// refreshDevices ignores any channel whose number is not above 0.
    	Pattern p = Pattern.compile("250 (\\d+) (.*)");
		Matcher m = p.matcher(ret);
		while (m.find()) {
			channel.set_channel (Integer.valueOf(m.group(1)));
			channel.set_channelName(m.group(2));
		}
    	return channel;	  
    }
    
    private static Epg getEpgNow (Device device) {
    	Svdrp svdrp = new Svdrp (device);
    	EpgData epgNow = new EpgData ();

    	svdrp.sendPlainCmd("LSTE " + device.get_channel().get_channel() +  " now", epgNow);
    	// The reply holds the one entry running now; an empty reply gives null.
    	if (epgNow.getData().isEmpty())
    		return null;
    	return epgNow.getData().get(0);
   }
    
    /**
     * Refresh database with latest device data
     */
    public synchronized static void refreshDatabase () {
    	m_deviceDb.insertDevices(m_deviceList);
    }
    
    /**
     * Load entire list of devices from database
     */
    public synchronized static void loadFromDatabase () {
    	m_deviceList = new ArrayList<Device>();
    	// The database result replaces the list and may be null. The current active device is kept
    	// unless a listed device is flagged active, and then the last flagged one wins.
    	m_deviceList = m_deviceDb.getDevices();
    	if (m_deviceList == null || m_deviceList.size () == 0)
    		return;
    	// Loop all devices to find active device
    	for (Device device : m_deviceList) {
			if (device.get_is_active()) {
				m_ActiveDevice = device;
			}
		}
    	// If there is no active device - set first device on the list as active
    	if (m_ActiveDevice == null && m_deviceList.size() > 0)
    		setActiveDevice (m_deviceList.get(0));	
    }

    /** 
     * Refresh devices and check their status (ping)
     * After ping- we check vdr execution status and intialize
     * all required metadata
     */
    public synchronized static void refreshDevices () {
    	// The last device flagged active wins. A device that throws during the checks keeps its
    	// previous status values.
    	for (Device device : m_deviceList) {
    		// Loop trough all devices to find active device
    		if (device.get_is_active()) {
    			m_ActiveDevice = device;
    		}
    		try {
        		boolean rv = device.get_inetAddress().isReachable(MAX_PING_REFRESH_TIMEOUT_MS);
        		if (rv) {
        			device.set_pingStatus(rv);
        			device.set_vdrStatus(checkVdrIsRunning(device));
        			device.set_name(getHostName(device));
        			device.set_volume(getVolume (device));
        		}
        		else {
        			device.set_vdrStatus(false);
        			device.set_pingStatus(false);
        			// Unreachable devices report volume "0" rather than null.
        			device.set_volume("0");
        		}
        	}
        	catch (Exception e) {}
    	}
    	// If there is no active device - set first device on the list as active
    	if (m_ActiveDevice == null && m_deviceList.size() > 0)
    		setActiveDevice (m_deviceList.get(0));	
    	
    	// Query active device
    	if (m_ActiveDevice != null && m_ActiveDevice.get_vdrStatus()) {
    		Channel channel = getActiveChannel (m_ActiveDevice);
    		if (channel != null && channel.get_channel() > 0) {
    			m_ActiveDevice.set_channel (channel);
    			m_ActiveDevice.set_epgNow(getEpgNow (m_ActiveDevice));
    		}
    	}
    }
    
    /**
     * Verify that VDR service is running on device
     * @param device
     * @return true if VDR is online
     */
    private static boolean checkVdrIsRunning (Device device) {
    	boolean ret = false;
    	try {
 			Socket serverSocket = new Socket(device.get_inetAddress(), device.get_port());  
 			serverSocket.close ();
 			ret = true;
    	}	
		catch (IOException e) {}
    	return ret;
    }
    
    /**
     * Only this device is flagged; other devices in the list keep their in-memory flag.
     */
    public synchronized static void setActiveDevice (Device device) {
    	device.set_is_active(true);
    	m_deviceDb.updateActiveDevice(device);
    	m_ActiveDevice = device;
    }
    
    public static String getActiveDeviceIP () {
    	if (m_ActiveDevice == null)
    		return null;
    	return  m_ActiveDevice.get_ip_address();
    }
    
    public static Device get_device () {
    	if (m_ActiveDevice == null)
    		return null;
    	else
    		return m_ActiveDevice;
    }
    
    public static ArrayList <Device> get_devices () {
    	return m_deviceList;
    }
    
    
    public static Boolean powerOnDevice (Device device)  {
    	// The work happens in the WakeOnLan constructor; the result is always true.
    	new WakeOnLan (device);
    	
    	return true;
    }
    
    public static Boolean powerOffDevice (Device device) {
    	Svdrp svdrp = new Svdrp (device);
    	// The three keys are sent in this order, and true is returned whatever the replies are.
    	svdrp.sendCmd("HITK Power");
    	svdrp.sendCmd("HITK Down");
    	svdrp.sendCmd("HITK Ok");
    	return true;
    }
    
    public synchronized static void registerOnRefreshHandler(OnDeviceUpdateListener od) {
    	if (!m_refreshClients.containsKey(od.getClass().toString()))
    		m_refreshClients.put(od.getClass().toString(), od);
    	// Registering starts a refresh at once when a device list exists.
    	if (m_deviceList != null && 
    	    m_refreshClients.size() > 0) {
    		updateDeviceData();
    	}
    }
    
    public synchronized static void unregisterOnRefreshHandler(OnDeviceUpdateListener od) {
    	if (m_refreshClients != null) {
	    	if (m_refreshClients.get(od.getClass().toString()) == od)
	    		m_refreshClients.remove(od.getClass().toString());
    	}
    }
    
    public static void updateDeviceData () {
    	if (m_updateTask == null ||
    		m_updateTask.getStatus ().toString() != "RUNNING")
    	m_updateTask = new AsyncTask<Void, Void, Boolean> ()
		{
	    	@Override
			protected Boolean doInBackground( Void... arg0 ) 
	    	{
	    		refreshDevices ();
				return true;
	    	}
			
			@Override
			protected void onPostExecute( Boolean result ) 
			{
				checkDeviceUpdateListener ();
				super.onPostExecute(result);
			}
						    	
		}.execute();
    }
    
    public synchronized static void startDeviceUpdate () {
    	// Ticks are unused; only onFinish matters, 30 s after start, and it begins the next
    	// refresh.
    	m_refreshTimer = new CountDownTimer (30*1000, 1000) {
    		
    		@Override public void onTick (long millisUntilFinished) {
    			
    		}

    		@Override public void onFinish () {
    			updateDeviceData ();	
    		}
    	}.start();
    }
    
    protected static void checkDeviceUpdateListener () {
    	if (m_refreshClients.size() > 0) {
    		Iterator<OnDeviceUpdateListener> iter = m_refreshClients.values().iterator();	
    		while (iter.hasNext()) {
    			OnDeviceUpdateListener ou = iter.next();
    			ou.onDeviceRefresh(m_deviceList);
    		}
    		// The timer is restarted only when there are listeners, so the refresh cycle stops
    		// once none are left.
    		startDeviceUpdate ();
    	}
    }
    
    public static boolean getdeviceManagerStatus () {
    	return m_deviceManagerStatus;
    }
    
    public static void finish () {
    	// Clearing the listeners means a refresh that is still running calls no one and schedules
    	// no further timer.
    	m_refreshClients = new HashMap <String, OnDeviceUpdateListener> ();	
    	if (m_refreshTimer != null)
    		m_refreshTimer.cancel();
    }
    
}

/*
 * Bridges a Unity game to Android Bluetooth LE through the SweetBlue library. It works either as a
 * central that scans for and connects to drone and guest peripherals, or as a peripheral that
 * advertises a guest service. Unity calls the public methods on the singleton, and results go back
 * as tilde-separated strings through sendUnityMessage or as index-prefixed Base64 values through
 * sendUnityData. Discovered devices sit in the mDevInfo slot table keyed by MAC address,
 * characteristics in mChrInfo (central) or mChrInfoGuest (peripheral) keyed by an index, and
 * mIdMac maps a Unity connection id to a MAC. setContext must come before initialize, and the
 * enabler callback must finish and send "Initialized" before scanning or advertising can work,
 * because only that callback sets mManager and, in peripheral mode, mServer.
 */
package com.cyriro.ble_sbw;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.idevicesinc.sweetblue.BleAdvertisingPacket;
import com.idevicesinc.sweetblue.BleAdvertisingSettings;
import com.idevicesinc.sweetblue.BleCharacteristic;
import com.idevicesinc.sweetblue.BleCharacteristicPermission;
import com.idevicesinc.sweetblue.BleCharacteristicProperty;
import com.idevicesinc.sweetblue.BleDescriptor;
import com.idevicesinc.sweetblue.BleDescriptorPermission;
import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;
import com.idevicesinc.sweetblue.BleManagerConfig;
import com.idevicesinc.sweetblue.BleNode;
import com.idevicesinc.sweetblue.BleServer;
import com.idevicesinc.sweetblue.BleServerState;
import com.idevicesinc.sweetblue.BleService;
import com.idevicesinc.sweetblue.utils.BluetoothEnabler;
import com.idevicesinc.sweetblue.utils.FutureData;
import com.idevicesinc.sweetblue.utils.Interval;
import com.idevicesinc.sweetblue.utils.Uuids;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BLE_CyriRoSBW {

	private static final String TAG= "ble_sbw";

	private static final boolean OLD_RECOIL_HARDWARE = false;
	/**
	 * A normalized advertised name starting with this marks a drone in FilterForGuestOrDrone, and
	 * clearGuestConnections and disconnectPeripheral keep the slots of devices whose stored name
	 * starts with it.
	 */
	private static final String DRONE_PREFIX = "srg";
	/**
	 * A device that advertises UUID_WANTED_SERVICE but whose normalized name starts with this is
	 * not treated as a drone.
	 */
	private static final String BAD_PREFIX = "pro1";

	/**
	 * FilterForGuestOrDrone compares each advertised service UUID of a scanned device against this
	 * one to recognise a drone.
	 */
	private static final String UUID_WANTED_SERVICE = "e6f59d10-8230-4a5c-b22f-c062b1d329e3";
	/**
	 * mDeviceStateListener reads this characteristic as soon as a connected device reaches
	 * INITIALIZED; the value reaches Unity only if an index is registered for it and bound to that
	 * device.
	 */
	private static final String UUID_CHAR_ID = "e6f59d11-8230-4a5c-b22f-c062b1d329e3"; 
	private static final String UUID_CHAR_TELEMETRY = "e6f59d12-8230-4a5c-b22f-c062b1d329e3"; 
	private static final String UUID_CHAR_CMD = "e6f59d13-8230-4a5c-b22f-c062b1d329e3"; 
	private static final String UUID_CHAR_LINK = "e6f59d14-8230-4a5c-b22f-c062b1d329e3"; 
	private static final String UUID_MODEL_CHARACTERISTIC = "00002a24-0000-1000-8000-00805f9b34fb"; 
	private static final String UUID_FIRMWARE_CHARACTERISTIC = "00002a26-0000-1000-8000-00805f9b34fb"; 
	private static final String UUID_HARDWARE_CHARACTERISTIC = "00002a27-0000-1000-8000-00805f9b34fb"; 
	private static final String UUID_DESC_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
	private static final String UUID_UPDATE_NOTIFICATION_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
	// Guest service advertised in peripheral mode
	private static final String UUID2_WANTED_SERVICE = "ffffffff-ffff-ffff-ffff-ffffffffffff";
	private static final String UUID2_CHAR_ID = "ffffffff-ffff-ffff-ffff-ffffffffffff";
	private static final String UUID2_CHAR_CMD = "ffffffff-ffff-ffff-ffff-ffffffffffff";
	private static final String UUID2_CHAR_ACK = "ffffffff-ffff-ffff-ffff-ffffffffffff";

	/**
	 * The constructor overwrites this, so the most recently constructed object is the one
	 * instance() returns; instance() constructs one only when none exists yet.
	 */
	private static BLE_CyriRoSBW sInstance = null;

	public BLE_CyriRoSBW(){
		sInstance = this;
	}

	public static BLE_CyriRoSBW instance(){
		if(sInstance==null)
			sInstance = new BLE_CyriRoSBW();
		return sInstance;
	}

	private Context mContext = null;
	private Handler mHandler = null;
	private BleManager mManager = null;		// The SweetBlue manager
	private BleServer mServer = null;
	private String[] mWantedDeviceNames = null;
	boolean canScan = false;				// Flag as to whether manager is set up for scanning
	boolean canAdvertise = false;			// Flag as to whether manager is set up for Advertising
	/**
	 * When false, startAdvertising leaves an existing advertisement running and stopAdvertising
	 * only reports StoppedAdvertising without stopping anything.
	 */
	boolean canStopAdvertising = true;		// Flag as to whether we stop and restart Advertising each time or not

	public void setContext(Context context){
		log("Setting context");
		mContext = context;
	}

	/**
	 * The toast is built on mContext, so setContext must have been called first.
	 */
	public void showMessage(String s){
		log("showMessage " + s);
		Toast.makeText(mContext,s,Toast.LENGTH_SHORT).show();
	}


	// Send a debugging message
	public void log(String message){
		Log.d(TAG,message);
	}

	/**
	 * Delivered to the method OnBluetoothMessage of the Unity object BluetoothLEReceiver; events
	 * are tilde-separated fields, e.g. "ConnectedPeripheral~4~" followed by the MAC.
	 */
	public void sendUnityMessage(String message){
		log("UnityMsg->" + message);
		UnityPlayer.UnitySendMessage("BluetoothLEReceiver","OnBluetoothMessage",message);
	}

	/**
	 * Characteristic values go to OnBluetoothData without logging, as a two-digit characteristic
	 * index followed by Base64 bytes.
	 */
	public void sendUnityData(String message){
		UnityPlayer.UnitySendMessage("BluetoothLEReceiver","OnBluetoothData",message);
	}

	/**
	 * These sizes fix the slot tables below, and MAX_DRONES also offsets guest ids in
	 * connectGuests, so with 4 drones the first guest id is 4.
	 */
	final int MAX_CHARACTERISTICS = 64;
	final int MAX_CHARACTERISTICS_GUEST = 8;
	final int MAX_DEVICES = 32;
	final int MAX_DRONES = 4;
	final int MAX_GUESTS = 3;
	/**
	 * Gives SweetBlue the bytes for a write through getData, which returns whatever last_value
	 * holds when it is called; writeCharacteristic sets last_value just before queueing.
	 */
	class ChrData implements FutureData{
		private final ChrInfo m_pChr;
		public ChrData(ChrInfo p){ m_pChr=p;}
		@Override
		public byte[] getData(){return m_pChr.last_value; };
	}
	/**
	 * One slot per device the scan filter accepted; deviceUUID holds the MAC, idx is the slot
	 * number, and device is filled in only when the discovery listener sees the device.
	 */
	class DevInfo{
		public int idx;
		public String deviceName;
		public String deviceUUID;
		public BleDevice device;
		boolean bConnected;				// True if connected to the device
		boolean bMatchDrone;
		boolean bMatchGuest;
	}
	/**
	 * A characteristic Unity registered under an index; deviceIdx starts at -1 and binds to a
	 * device slot on the first matching LookupDevice, after which that index serves only that
	 * device.
	 */
	class ChrInfo{
		public UUID serviceUUID;
		public UUID chrUUID;
		public String serviceName;
		public String chrName;
		public int idx;				// Index of this characteristic
		public byte[] last_value;	// Last value read or written
		public int deviceIdx;		// Index of the device
		public boolean isSubscribed;
	}
	DevInfo[] mDevInfo = new DevInfo[MAX_DEVICES];
	ChrInfo[] mChrInfo = new ChrInfo[MAX_CHARACTERISTICS];
	ChrInfo[] mChrInfoGuest = new ChrInfo[MAX_CHARACTERISTICS_GUEST];
	/**
	 * Set by connectGuests, where mWantedGuests caps how many guests it will bring up.
	 */
	int mWantedGuests = 0;
	int mWantedDrones = 0;
	boolean mWantedConnect = false;

	// Find a device by its MAC address
	int FindDevice(final String deviceUUID){
		for(int i=0;i<mDevInfo.length;i++){
			DevInfo d = mDevInfo[i];
			if(d==null) continue;
			if(d.deviceUUID.length()<=0) continue;
			if(d.deviceUUID.equalsIgnoreCase(deviceUUID)) return i;
		}
		return -1;
	}

	/**
	 * Returns the existing slot for this MAC, or claims the first empty slot with only idx set,
	 * leaving the caller to fill in the name and MAC. Returns null once all 32 slots are in use.
	 */
	DevInfo FindNewDevice(final String deviceUUID){
		int iDevice = FindDevice(deviceUUID);
		if(iDevice<0){
			// Find an empty slot for this new device
			for(int i=0;i<mDevInfo.length;i++){
				if(mDevInfo[i]!=null) continue;
				DevInfo d = new DevInfo();
				mDevInfo[i]=d;
				d.idx = i;
				return d;
			}
			return null;
		} else {
			return mDevInfo[iDevice];
		}
	}

	/**
	 * On first use for an index, searches the device table by MAC and caches the slot in
	 * deviceIdx. Later calls check only the cached slot, so reusing the index with another MAC
	 * returns null instead of rebinding.
	 */
	BleDevice LookupDevice(int idchar, final String deviceUUID){
		ChrInfo c = mChrInfo[idchar];
		if(c==null){
			log("null device lookup");
			return null;
		}
		int dIdx = c.deviceIdx;
		if(dIdx<0){
			// Find a device whose MAC address matches
			for(int i=0;i<mDevInfo.length;i++){
				DevInfo d = mDevInfo[i];
				if(d==null) continue;
				if(d.deviceUUID.length()<=0) continue;
				if(d.deviceUUID.equalsIgnoreCase(deviceUUID)){
					c.deviceIdx = i;
					return d.device;
				}
			}
			return null;
		} else {
			// The device has been looked up before
			DevInfo d = mDevInfo[dIdx];
			if(d==null) return null;
			if(d.deviceUUID.length()<=0) return null;
			if(d.deviceUUID.equalsIgnoreCase(deviceUUID)){
				return d.device;
			}
			return null;
		}
	}

	/**
	 * Creates the slot on first use and parses both UUID strings once. Later calls with different
	 * names only log a mismatch and keep the first UUIDs. UUID.fromString throws
	 * IllegalArgumentException for a malformed string.
	 */
	ChrInfo LookupCharacteristic(int idchar, final String serviceName, final String chrName){
		if(serviceName==null || chrName==null){
			log("Request for null characteristic");
			return null;
		}
		if(idchar>=MAX_CHARACTERISTICS){
			log("Bad characteristic id");
			return null;
		}
		ChrInfo chr = mChrInfo[idchar];
		if(chr==null){
			chr = new ChrInfo();
			mChrInfo[idchar] = chr;
			chr.idx = idchar;
			chr.deviceIdx = -1;
		}
		if(chr.serviceName==null){
			chr.serviceName = serviceName;
		} else {
			// Check they are the same
			if(!chr.serviceName.equalsIgnoreCase(serviceName)){
				log("Mismatching service name");
			}
		}
		if(chr.serviceUUID==null){
			chr.serviceUUID = UUID.fromString(serviceName);
		}
		if(chr.chrName==null){
			chr.chrName = chrName;
		} else {
			// Check they are the same
			if(!chr.chrName.equalsIgnoreCase(chrName)){
				log("Mismatching characteristic name");
			}
		}
		if(chr.chrUUID==null){
			chr.chrUUID = UUID.fromString(chrName);
		}
		return chr;
	}

	/**
	 * Maps a listener event back to its Unity index by matching characteristic and service UUIDs
	 * and then requiring the entry's bound device slot to have the event's MAC. Entries still at
	 * deviceIdx -1 are skipped, so their events count as unknown.
	 */
	ChrInfo FindCharacteristic(final String deviceUUID, final UUID serviceUUID, final UUID chrUUID){
		if(serviceUUID==null || chrUUID==null || deviceUUID==null){
			log("Request for null characteristic");
			return null;
		}
		for(int i=0;i<mChrInfo.length;i++){
			ChrInfo chr = mChrInfo[i];
			if(chr==null) continue;
			if(chr.chrUUID == null) continue;
			if(!chr.chrUUID.equals(chrUUID)) continue;
			if(chr.serviceUUID == null) continue;
			if(!chr.serviceUUID.equals(serviceUUID)) continue;

			// Try and match the device name
			if(chr.deviceIdx<0) continue;
			DevInfo dev = mDevInfo[chr.deviceIdx];
			if(dev==null) continue;
			if(deviceUUID.equalsIgnoreCase(dev.deviceUUID)) return chr;
			continue;
		}
		return null;
	}

	/**
	 * Matches on service and characteristic UUIDs only and returns the lowest-indexed entry, even
	 * when several devices share those UUIDs.
	 */
	ChrInfo FindCharacteristic(UUID serviceUUID,UUID chrUUID){
		if(serviceUUID==null || chrUUID==null){
			log("Request for null characteristic");
			return null;
		}
		for(int i=0;i<mChrInfo.length;i++){
			ChrInfo chr = mChrInfo[i];
			if(chr==null) continue;
			if(chr.chrUUID == null) continue;
			if(!chr.chrUUID.equals(chrUUID)) continue;
			if(chr.serviceUUID == null) continue;
			if(!chr.serviceUUID.equals(serviceUUID)) continue;
			return chr;
		}
		return null;
	}

	/**
	 * On a miss it sends "UndiscoverDevice~id~name" to Unity so the game can drop the device; the
	 * return value is then -1.
	 */
	public int CheckFindDevice(String deviceName,String area, int idnum){
		int iDevice = FindDevice(deviceName);
		if(iDevice<0){
			// Problem with device lookup
			log(area + ": Cannot find reference to device (" + deviceName + ")");
			sendUnityMessage(String.format(Locale.US,"%s~%d~%s","UndiscoverDevice",idnum,deviceName));
		}
		return iDevice;
	}

	///////////////////////////////////////////////////////////////
	// Bluetooth Control - Supported Availability
	public void initialize(boolean asCentral, boolean asPeripheral){
		log("initialize");
		if(mHandler==null)
			mHandler = new Handler(Looper.getMainLooper());
		if(asPeripheral || !asCentral){
			log("Peripheral mode");
			if(mContext==null){
				log("Cannot start SweetBlue without context");
			} else {
				log("Starting SweetBlue");
				BluetoothEnabler.start(mContext,mPeripheralEnablerFilter);	
			}
		} else {
			log("Central Mode");
			if(mContext==null){
				log("Cannot start SweetBlue without context");
			} else {
				log("Starting SweetBlue");
				BluetoothEnabler.start(mContext,mCentralEnablerFilter);	
			}
		}
	}

	/**
	 * Empties every slot table, then resets the manager and disables the adapter. mManager must
	 * already exist, so this needs an earlier initialize whose enabler finished. Unity gets
	 * DeInitialized before the reset.
	 */
	public void deinitialize(){
		sendUnityMessage("DeInitialized");

		for(int i=0;i<MAX_DEVICES;i++)	mDevInfo[i]=null;
		for(int i=0;i<MAX_CHARACTERISTICS;i++)	mChrInfo[i]=null;
		for(int i=0;i<MAX_CHARACTERISTICS_GUEST;i++)	mChrInfoGuest[i]=null;
		// The guest service is built and added again on the next startAdvertising, which
		// registers the guest slots again.
		_guestService = null;
		mAddedService = false;
		// Reset the manager and turn off the Bluetooth adapter
		mManager.reset();
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		bluetooth.disable();
	}

	/**
	 * Accepts names separated by | or , so "a|b,c" becomes {a, b, c}.
	 */
	public void setWantedDeviceName(String deviceName){
		log("Searching for devices {"+deviceName+"}");
		mWantedDeviceNames = deviceName.replace("|",",").split(",");
	}

	/**
	 * pstate gives 8 for a drone, 16 for a guest and 0 for neither; when both flags are set the
	 * drone value 8 wins.
	 */
	class DroneFilterResult{
		public boolean bMatchDrone;
		public boolean bMatchGuest;
		public String matchService = "";
		public int pstate(){
			return bMatchDrone ? 8 : bMatchGuest ? 16 : 0;
		}
	}
	/**
	 * The name prefix alone can make a drone. The advertised services are then checked in order,
	 * and the first wanted one decides: the drone service confirms the drone, or rejects it for
	 * the bad prefix; the guest service sets the guest flag and keeps any drone flag from the
	 * name. E.g. "srg7" advertising only the guest service returns both flags true.
	 */
	public final DroneFilterResult FilterForGuestOrDrone(String name_normalized, List<UUID> adv){
		DroneFilterResult result = new DroneFilterResult();
		result.bMatchDrone = name_normalized.startsWith(DRONE_PREFIX);
		// Check to see whether this has the right service UUID
		if(adv!=null){
			Iterator<UUID> iterator = adv.iterator();
			while(iterator.hasNext()){
				UUID u = iterator.next();
				if(u.equals(UUID.fromString(UUID_WANTED_SERVICE))){
					if(name_normalized.startsWith(BAD_PREFIX)) {
						result.bMatchDrone = false;
						return result;
					}
					result.bMatchDrone = true;
					result.matchService = u.toString();
					return result;
				}
				if(u.equals(UUID.fromString(UUID2_WANTED_SERVICE))) {
					result.bMatchGuest = true;
					result.matchService = u.toString();
					return result;
				}
			}
		}
		return result;
	}

	// Start searching for peripherals (i.e. the drone)
	public void scanForPeripheralsWithServices(String serviceUUIDsString){
		log("StartBluetoothScan");
		String[] services = serviceUUIDsString.replace("|",",").split(",");
		if(canScan==false || mManager == null) return;
		{
			log("SB startscan");
			mManager.startScan(mScanFilter,mDiscoveryListener);
		}
	}

	/**
	 * mManager must exist, i.e. an enabler callback must have finished.
	 */
	public void stopScan(){
		log("StopBluetoothScan");
		mManager.stopScan();
	}

	/**
	 * Frees every slot whose name does not start with the drone prefix, including slots with no
	 * name; drone slots survive, so their MAC lookups keep working.
	 */
	public void clearGuestConnections(){
		for(int i=0;i<mDevInfo.length;i++){
			if(mDevInfo[i]==null) continue;
			boolean bDrone = mDevInfo[i].deviceName!=null && mDevInfo[i].deviceName.startsWith(DRONE_PREFIX);
			if(!bDrone) mDevInfo[i]=null;
		}
	}


	/**
	 * Shared callback for every read, write and notify request this class queues. Failed events
	 * are dropped without telling Unity. Read and notified values are stored in last_value and
	 * sent as data; writes and notification changes are sent as messages carrying the Unity index.
	 */
	private final BleDevice.ReadWriteListener listener = new BleDevice.ReadWriteListener() {

		@Override public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent e)
		{
			if(e.wasSuccess()==false) return;
			final UUID chrUUID = e.charUuid();
			final UUID serviceUUID = e.serviceUuid();
			final String deviceUUID = e.macAddress();
			ChrInfo c = FindCharacteristic(deviceUUID,serviceUUID,chrUUID);
			switch(e.type()){
				case NULL: 
						   Log.i(TAG,"NULL event");
						   break;
				case READ: 
				case POLL: 
				case NOTIFICATION: 
				case INDICATION: 
				case PSUEDO_NOTIFICATION: 
					if(c==null){
					   Log.i(TAG,"Read unknown characteristic " + chrUUID.toString() + " Service " + serviceUUID.toString());
				   } else {
					   c.last_value = e.data();
					   Log.i(TAG,"Read ["+Base64.bytesToHex(e.data())+"] from characteristic " + chrUUID.toString() + " Service " + serviceUUID.toString() + " Device " + deviceUUID);
					   // %02d pads the index to two digits, so index 5 gives "05" and index 12
					   // gives "12" before the Base64 text.
					   sendUnityData(String.format(Locale.US,"%02d%s",c.idx,Base64.Encode(e.data())));
				   }
				   break;
				case WRITE: 
				case WRITE_NO_RESPONSE: 
				case WRITE_SIGNED: 
				   if(c==null){
					   Log.i(TAG,"Written unknown characteristic");
				   } else {
					   c.last_value = e.data();
					   Log.i(TAG,"Written ["+Base64.bytesToHex(e.data())+"] to characteristic " + chrUUID.toString() + " Service " + serviceUUID.toString() + " Device " + deviceUUID);
					   sendUnityMessage(String.format(Locale.US,"%s~%d~%s","DidWriteCharacteristic",c.idx,chrUUID.toString()));
				   }
				   break;
				case ENABLING_NOTIFICATION: 
						   Log.i(TAG,"Subscribed");
						   if(c!=null) sendUnityMessage(String.format(Locale.US,"%s~%d~%s","DidUpdateNotificationStateForCharacteristic",c.idx,chrUUID.toString()));
						   break;
				case DISABLING_NOTIFICATION: 
						   Log.i(TAG,"Unsubscribed");
						   if(c!=null) sendUnityMessage(String.format(Locale.US,"%s~%d~%s","DidUpdateNotificationStateForCharacteristic",c.idx,chrUUID.toString()));
						   break;
			}
		}
	};

		/**
		 * Starts at most one guest connection per call, and only while fewer than numguests guests
		 * are marked connected. Each guest's id follows the drones' ids, so guests get 4, 5 and 6.
		 */
		public void connectGuests(int numguests){
		// The counters are reset on every call, so the latest numguests is always the cap used
		// below.
		mWantedGuests = numguests;
		mWantedDrones = 0;
		mWantedConnect = true;
		// Check how many guests are currently connected
		int idGuests = 0;
		for(int i=0;i<mDevInfo.length;i++){
			DevInfo d = mDevInfo[i];
			if(d==null) continue;
			if(d.bMatchGuest==false) continue;
			if(d.bConnected){
				idGuests++;
			}
		}
		// Connect to the first unconnected guest
		for(int i=0;i<mDevInfo.length;i++){
			DevInfo d = mDevInfo[i];
			if(d==null) continue;
			if(d.bMatchGuest==false) continue;
			if(d.bConnected) continue;
			if(idGuests>=mWantedGuests){
				break;
			}
			// E.g. with one guest already connected and numguests 3, the next unconnected guest
			// gets id 1+4=5.
			connectToPeripheral(idGuests+MAX_DRONES,d.deviceUUID);
			break;
		}
	}
		
	// Guest Connect as peripheral
	public void connectToPeripheral(int idnum, String deviceName){
		int iDevice = CheckFindDevice(deviceName,"connectToPeripheral",idnum);
		if(iDevice<0) return;
		DevInfo dev = mDevInfo[iDevice];
		if(dev == null) return;
		if(dev.device==null) return;
		log("connectToPeripheral: requesting connect to device (" + deviceName + ")");
  		dev.device.setListener_ConnectionFail(mDeviceFailListener);
		RememberMacID(idnum,deviceName);
		dev.device.connect(mDeviceStateListener);
	}

	// Guest Disconnect as Peripheral
	public void disconnectPeripheral(int idnum, String deviceName){
		int iDevice = FindDevice(deviceName);
		if(iDevice>=0){
			DevInfo dev = mDevInfo[iDevice];
			if(dev==null) return;
			if(dev.device==null) return;
			log("Disconnecting peripheral " + Integer.toString(idnum) + "=" + deviceName);
			dev.device.disconnect();
			boolean bDrone = dev.deviceName!=null && dev.deviceName.startsWith(DRONE_PREFIX);
			if(!bDrone){
				mDevInfo[iDevice] = null;
			}
		} else {
			log("Disconnecting unknown peripheral " + Integer.toString(idnum)+ "="+ deviceName);
			for(int i=0;i<mDevInfo.length;i++){
				DevInfo dx = mDevInfo[i];
				if(dx==null){
					log("Device idx " + Integer.toString(i) + " is null");
				} else 
				if(dx.deviceUUID.length()<=0){
					log("Device idx " + Integer.toString(i) + " is empty");
				} else {
					log("Device idx " + Integer.toString(i) + " is (" + dx.deviceUUID + ")");
				}
			}
		}
	}

	/**
	 * Only queues the read; the value arrives later in listener and goes to Unity as data under
	 * idchar.
	 */
	public void readCharacteristic(int idchar,String deviceName,String serviceName,String chrName){
		ChrInfo c = LookupCharacteristic(idchar,serviceName,chrName);
		if(c==null){
			log("Failed to find characteristic");
			return;
		}
		BleDevice d = LookupDevice(idchar,deviceName);
		if(d==null){
			log("Failed to find device");
			return;
		}
		d.read(c.serviceUUID,c.chrUUID,listener);
		Log.i(TAG,"Called readCharacteristic on " + Integer.toString(idchar));
	}

	/**
	 * strdata is decoded from Base64 into last_value before queueing, so ChrData hands exactly
	 * those bytes to the write; success comes back as DidWriteCharacteristic.
	 */
	public void writeCharacteristic(int idchar, String deviceName, String serviceName,String chrName,String strdata,int length, boolean withResponse){
		ChrInfo c = LookupCharacteristic(idchar,serviceName,chrName);
		if(c==null){
			log("Failed to find characteristic");
			return;
		}
		BleDevice d = LookupDevice(idchar,deviceName);
		if(d==null){
			log("Failed to find device");
			return;
		}
		c.last_value = Base64.Instance.Decode(strdata);
		d.write(c.serviceUUID,c.chrUUID,new ChrData(c),listener);
		Log.i(TAG,"Called writeCharacteristic on " + Integer.toString(idchar)+ " with " + strdata);
	}
	
	/**
	 * The device table is logged to help match names. Once enabled, notifications arrive through
	 * listener as data for idchar.
	 */
	public void subscribeCharacteristic(int idchar, String deviceName, String serviceName,String chrName){
		log("Calling subscribeCharacteristic ("+Integer.toString(idchar)+","+deviceName+","+serviceName+","+chrName+")");
		ChrInfo c = LookupCharacteristic(idchar,serviceName,chrName);
		if(c==null){
			log("Failed to find characteristic");
			return;
		}
		for(int i=0;i<mDevInfo.length;i++){
			if(mDevInfo[i]==null) continue;
			log("Device Name ["+i+"]="+mDevInfo[i].deviceName);
		}
		BleDevice d = LookupDevice(idchar,deviceName);
		if(d==null){
			log("Failed to find device");
			return;
		}
 		d.enableNotify(c.serviceUUID,c.chrUUID,Interval.ONE_SEC,listener);
 		log("Called subscribeCharacteristic on " + Integer.toString(idchar));
	}

	/**
	 * The state change is reported through listener as
	 * DidUpdateNotificationStateForCharacteristic.
	 */
	public void unSubscribeCharacteristic(int idchar, String deviceName, String serviceName,String chrName){
		Log.i(TAG,"Calling unSubscribeCharacteristic ("+Integer.toString(idchar)+","+deviceName+","+serviceName+","+chrName+")");
		ChrInfo c = LookupCharacteristic(idchar,serviceName,chrName);
		if(c==null){
			log("Failed to find characteristic");
			return;
		}
		BleDevice d = LookupDevice(idchar,deviceName);
		if(d==null){
			log("Failed to find device");
			return;
		}
 		d.disableNotify(c.serviceUUID,c.chrUUID,listener);
		Log.i(TAG,"Called unSubscribeCharacteristic on " + Integer.toString(idchar));
	}

	/**
	 * idnum comes from mIdMac, so it is -1 for a MAC that never went through connectToPeripheral.
	 * On INITIALIZED the slot is marked connected, which connectGuests counts, and the ID
	 * characteristic is read; on DISCONNECTED the flag is cleared.
	 */
	private final BleDevice.StateListener mDeviceStateListener = new BleDevice.StateListener()
	{
		@Override public void onEvent(BleDevice.StateListener.StateEvent e)
		{
			log("connectToPeripheral: event " + e.toString());
			final BleDevice d = e.device();
			final String s = e.macAddress();

			int idnum = FindMacID(s);
			int iDevice = FindDevice(s);

			if (e.didEnter(BleDeviceState.INITIALIZED)){
				// The slot may have been freed meanwhile, so it is touched only when FindDevice
				// still finds it.
				if(iDevice>=0) mDevInfo[iDevice].bConnected = true;
				sendUnityMessage("ConnectedPeripheral~" + Integer.toString(idnum) + "~" + s);
				d.read(UUID.fromString(UUID_CHAR_ID), listener);
   			} else
			if (e.didEnter(BleDeviceState.DISCONNECTED))
			{
				if(iDevice>=0) mDevInfo[iDevice].bConnected = false;
				sendUnityMessage("DisconnectedPeripheral~" + Integer.toString(idnum) + "~" + s);
			}
		}
	};



	// Monitor/maintain a list of Devices which have been discovered
	private final BleManager.DiscoveryListener mDiscoveryListener = new BleManager.DiscoveryListener()
	{
		@Override public void onEvent(BleManager.DiscoveryListener.DiscoveryEvent e) {
			
			log("Discovery Listener event " + e.toString());
			if (e.was(BleManager.DiscoveryListener.LifeCycle.DISCOVERED) || e.was(BleManager.DiscoveryListener.LifeCycle.REDISCOVERED)) {
				int iDevice = FindDevice(e.macAddress());
				if(iDevice>=0){
					DevInfo d = mDevInfo[iDevice];
					if(d!=null){
						d.device = e.device();
						// Check the matches and send to Unity
						DroneFilterResult result = FilterForGuestOrDrone(e.device().getName_normalized(), Arrays.asList(e.device().getAdvertisedServices()));
						sendUnityMessage(String.format("%s~%d~%s~%s~%d~%s",
										"DiscoveredPeripheral",
										result.pstate(),
										d.deviceUUID,
										d.deviceName,
										e.device().getRssi(),
										result.matchService));
					}
				} else
					log("Discovery listener found unknown device");
			} else if (e.was(BleManager.DiscoveryListener.LifeCycle.UNDISCOVERED)) {
				int iDevice = FindDevice(e.macAddress());
				if(iDevice>=0){
					mDevInfo[iDevice] = null;
				}
			}
		}
	};

	// Handles read/write requests from centrals connected to our server
	private final BleServer.IncomingListener mIncomingListener = new BleServer.IncomingListener()
	{
		// Descriptor requests, including subscription changes, are answered with success. Reads of
		// a guest characteristic get a 20-byte buffer copied from last_value at the requested
		// offset. Writes replace last_value with a new 20-byte buffer holding the received bytes
		// at the offset and forward it to Unity.
		@Override public Please onEvent(final BleServer.IncomingListener.IncomingEvent e)
		{
			Please ret = null;
			ChrInfo c = null;

			if(e.target()==BleServer.ExchangeListener.Target.DESCRIPTOR){
				ret = Please.respondWithSuccess();
				log("Incoming Listener descriptor event");
			} else
			if(e.target()==BleServer.ExchangeListener.Target.CHARACTERISTIC){
				boolean bResponseNeeded = false;
				boolean bResponseTrueNeeded = false;
				sendUnityMessage("PeripheralReceivedRequest");
				switch( e.type() )
				{
					case NOTIFICATION:
						log("Incoming Listener notification");
						break;
					case INDICATION:
						log("Incoming Listener indication");
					  	break;
					case READ:
						log("Incoming read @" + Integer.toString(e.offset()) + ":" + e.charUuid().toString());
						if(e.responseNeeded()){
							// A read request is being made
							bResponseNeeded = true;
							c = FindCharacteristicGuest(e.charUuid());
							byte[] data = new byte[20];
							if(c!=null){
								// Prepare the value of the read
								if(c.last_value != null){
									// E.g. an 8-byte last_value read at offset 3 copies 5 bytes
									// into data[0..4] and the rest stays zero; an offset past the
									// end gives sz<=0 and a zero-filled reply.
									int sz = c.last_value.length - e.offset();
									if(sz>data.length) sz = data.length;		// Truncate
									if(sz>0 && e.offset()>=0)
										System.arraycopy(c.last_value, e.offset(), data, 0, sz);
								}
							} else {
								log("Could not find characteristic to read from");
							}
							ret = Please.respondWithSuccess(data);
							// The response is already chosen here, so the generic response step
							// after the switch is skipped.
							bResponseNeeded = false;
						}
						break;
					case WRITE:
					case PREPARED_WRITE:
						if(e.responseNeeded()){
							bResponseNeeded = true;
							bResponseTrueNeeded = true;
						}
					   	log("Incoming write @" + Integer.toString(e.offset()) + ":" + e.charUuid().toString() + "=" + Base64.bytesToHex(e.data_received()));
					   	c = FindCharacteristicGuest(e.charUuid());
					   	if(c!=null){
					   		// Do the other side, writing into a buffer for later reading.
					   		c.last_value = new byte[20];
							// E.g. offset 4 with 6 received bytes: sz starts at 16, is cut to 6,
							// and fills bytes 4 to 9; the bytes before the offset are zero because
							// the buffer is new.
							int sz = c.last_value.length - e.offset();
							if(sz>e.data_received().length) sz = e.data_received().length;	// More to the point, the requested size
							if(sz>0 && e.offset()>=0)
								System.arraycopy(e.data_received(), 0, c.last_value, e.offset(), sz);
							sendUnityMessage(String.format("%s~%s~%s","PeripheralReceivedWriteData",c.chrUUID.toString(),Base64.Encode(c.last_value)));
					   	} else {
					   		log("Could not find characteristic to write to");
					   	}
					   	break;
					default:
				}
				// A write that asked for a response gets a plain success here.
				if(bResponseNeeded){
					bResponseNeeded = false;
					if(bResponseTrueNeeded){
						bResponseTrueNeeded = false;
						ret = Please.respondWithSuccess();
					} else {
						ret = Please.doNotRespond();
					}
				}
			}
			// Anything without a chosen response, such as notification events or writes without
			// response, gets doNotRespond.
			if(ret==null) ret = Please.doNotRespond();
			return ret;
		}
	};

	// As host
	private final BleDevice.ConnectionFailListener mDeviceFailListener = new BleDevice.ConnectionFailListener()
	{
		@Override
		public Please onEvent( final ConnectionFailEvent e )
		{
			boolean bRetry = false;
			log("Host Connection fail due to: " + e.toString());
			switch(e.status()){
				case ALREADY_CONNECTING_OR_CONNECTED:
				case AUTHENTICATION_FAILED:
				case BLE_TURNING_OFF:
				case BONDING_FAILED:
				case DISCOVERING_SERVICES_FAILED:
				case EXPLICIT_DISCONNECT:
				case INITIALIZATION_FAILED:
				case NATIVE_CONNECTION_FAILED:
				case NULL_DEVICE:
				case ROGUE_DISCONNECT:
					bRetry = false; 
					int iDevice = CheckFindDevice(e.macAddress(),"FailConnect",-1);
					if(iDevice>=0){
						DevInfo d = mDevInfo[iDevice];
						d.deviceName = null;
						d.deviceUUID = e.macAddress();
						int idnum = FindMacID(d.deviceUUID);
						sendUnityMessage(String.format("%s~%d~%s","FailedConnect",idnum,d.deviceUUID));
					}
				break;
			case NULL:
				bRetry = true;
				break;
			}
			return Please.retryIf(bRetry);
		}
	};

	// as server
	private final BleServer.ConnectionFailListener mServerFailListener = new BleServer.ConnectionFailListener()	{
		@Override
		public Please onEvent( final ConnectionFailEvent e )
		{
			boolean bRetry = true;
			log("Guest Connection fail due to: " + e.toString());
			switch(e.status()){
			case NULL:
						break;
			default:
			}
			return Please.retryIf(bRetry);
		}
	};

	/**
	 * Runs for every enabler stage and always returns the default result. Only when the process is
	 * done does it take the manager, configure it, create the server with the incoming listener
	 * and send Initialized. canScan is cleared so scanning does nothing in this mode.
	 */
	private final BluetoothEnabler.DefaultBluetoothEnablerFilter mPeripheralEnablerFilter = new BluetoothEnabler.DefaultBluetoothEnablerFilter()	{

		@Override
		public BluetoothEnablerFilter.Please onEvent( BluetoothEnablerFilter.BluetoothEnablerEvent e )
		{
			log("SB Peripheral event: stage " + e.previousStage().toString() + "->" + e.nextStage().toString() );
			if( e.isDone() )
			{
				canScan = false;
				canAdvertise = true;

				// Initialization time
				mManager = e.bleManager();

				log("Changing BleManagerConfig retainDeviceWhenBleTurnsOff useLeTransportForBonding loggingEnabled revertToClassicDiscoveryIfNeeded");
				// The options are set in the instance initializer of an anonymous BleManagerConfig
				// subclass.
				mManager.setConfig(new BleManagerConfig()
				{{
					retainDeviceWhenBleTurnsOff = false;
					useLeTransportForBonding = true;
					loggingEnabled = true;
					revertToClassicDiscoveryIfNeeded = false;
				}});

				mServer = mManager.getServer( mIncomingListener );
				sendUnityMessage("Initialized");
			}
			return super.onEvent(e);
		}
	};

	/**
	 * Works like the peripheral filter, but enables scanning, creates no server and drops
	 * non-drone slots left over from earlier sessions; canAdvertise keeps its old value.
	 */
	private final BluetoothEnabler.DefaultBluetoothEnablerFilter mCentralEnablerFilter = new BluetoothEnabler.DefaultBluetoothEnablerFilter()	{

		@Override
		public BluetoothEnablerFilter.Please onEvent( BluetoothEnablerFilter.BluetoothEnablerEvent e )
		{
			log("SB Central event: stage " + e.previousStage().toString() + "->" + e.nextStage().toString() );
			if( e.isDone() )
			{
				canScan = true;
				// Initialization time
				mManager = e.bleManager();

				log("Changing BleManagerConfig retainDeviceWhenBleTurnsOff useLeTransportForBonding loggingEnabled revertToClassicDiscoveryIfNeeded");
				mManager.setConfig(new BleManagerConfig(){{
					retainDeviceWhenBleTurnsOff = false;
					useLeTransportForBonding = true;
					loggingEnabled = true;
					revertToClassicDiscoveryIfNeeded = false;
				}});

				// Forget all non-drone devices to start
				clearGuestConnections();

				sendUnityMessage("Initialized");
			}
			return super.onEvent(e);
		}
	};

	/**
	 * Decides for each advertisement whether SweetBlue keeps the device. Only drone or guest
	 * matches are acknowledged, and each gets a slot (the same one for a known MAC) and a
	 * DiscoveredPeripheral message. When the table is full the device is not acknowledged.
	 */
	private final BleManagerConfig.ScanFilter mScanFilter = new BleManagerConfig.ScanFilter()
	{
		@Override  public Please onEvent(ScanEvent e)
		{
			DroneFilterResult result = FilterForGuestOrDrone(e.name_normalized(),e.advertisedServices());
			boolean bMatchDrone = result.bMatchDrone;
			boolean bMatchGuest = result.bMatchGuest;
			String s = result.matchService;
			Log.i(TAG,"ScanEvent " + e.name_normalized() + "=" + e.macAddress() + " Adv:"+Integer.toString(e.advertisedServices().size())+":" + s + (bMatchDrone ? " Drone" : bMatchGuest ? "guest" : ""));
			if(bMatchDrone || bMatchGuest){
				// We need to create a storage of this device
				DevInfo d = FindNewDevice(e.macAddress());
				if(d!=null){
					d.deviceName = e.name_normalized();
					d.deviceUUID = e.macAddress();
					// These flags are only ever set, never cleared, across repeated scans of the
					// same MAC.
					if(bMatchDrone) d.bMatchDrone = true;
					if(bMatchGuest) d.bMatchGuest = true;
					// Flags are combined as bits, so a drone matched by name that advertises the
					// guest service sends 24, while pstate() in the discovery listener sends 8 for
					// the same device.
					int pstate = 0;
					if(bMatchDrone) pstate |= 8;
					if(bMatchGuest) pstate |= 16;
					sendUnityMessage(String.format("%s~%d~%s~%s~%d~%s",
									"DiscoveredPeripheral",
									pstate,
									d.deviceUUID,
									d.deviceName,
									e.rssi(),
									s));

				} else {
					log("Too many device UUIDs seen");
					bMatchDrone = false;
					bMatchGuest = false;
				}
			}
			return Please.acknowledgeIf(  bMatchDrone || bMatchGuest );
		}
	}; 

	/**
	 * Indexed by Unity connection id and holding a MAC; RememberMacID keeps each MAC under at most
	 * one id.
	 */
	String[] mIdMac = new String[MAX_DEVICES];

	/**
	 * Clears any older id for this MAC first, so FindMacID returns the latest one. idnum must be 0
	 * to MAX_DEVICES-1, or the store throws ArrayIndexOutOfBoundsException.
	 */
	void RememberMacID(int idnum,String deviceName){
		for(int i=0;i<MAX_DEVICES;i++){
			if(mIdMac[i]==null) continue;
			if(mIdMac[i].equalsIgnoreCase(deviceName)) mIdMac[i]=null;
		}
		mIdMac[idnum]=deviceName;
	}

	/**
	 * Returns the lowest id holding this MAC without regard to case, or -1 if it was never
	 * remembered.
	 */
	int FindMacID(String deviceName){
		for(int i=0;i<MAX_DEVICES;i++){
			if(mIdMac[i]==null) continue;
			if(mIdMac[i].equalsIgnoreCase(deviceName)) return i;
		}
		return -1;
	}

	/**
	 * Cached by guestService and reset by deinitialize, which makes the next build register the
	 * guest slots again.
	 */
	private BleService _guestService = null;
	/**
	 * Same registration as LookupCharacteristic but into the guest table and with no device
	 * binding; createGuestService calls it for each guest characteristic.
	 */
	ChrInfo LookupCharacteristicGuest(int idchar, final String serviceName, final String chrName){
		if(serviceName==null || chrName==null){
			log("Request for null characteristic");
			return null;
		}
		if(idchar>=MAX_CHARACTERISTICS){
			log("Bad characteristic id");
			return null;
		}
		ChrInfo chr = mChrInfoGuest[idchar];
		if(chr==null){
			chr = new ChrInfo();
			mChrInfoGuest[idchar] = chr;
			chr.idx = idchar;
			chr.deviceIdx = -1;
		}
		if(chr.serviceName==null){
			chr.serviceName = serviceName;
		} else {
			// Check they are the same
			if(!chr.serviceName.equalsIgnoreCase(serviceName)){
				log("Mismatching service name");
			}
		}
		if(chr.serviceUUID==null){
			chr.serviceUUID = UUID.fromString(serviceName);
		}
		if(chr.chrName==null){
			chr.chrName = chrName;
		} else {
			// Check they are the same
			if(!chr.chrName.equalsIgnoreCase(chrName)){
				log("Mismatching characteristic name");
			}
		}
		if(chr.chrUUID==null){
			chr.chrUUID = UUID.fromString(chrName);
		}
		return chr;
	}

	/**
	 * Matches on characteristic UUID alone and returns the lowest index carrying it; incoming
	 * server reads and writes and updateCharacteristic route through it.
	 */
	ChrInfo FindCharacteristicGuest(UUID chrUUID){
		if(chrUUID==null){
			log("Request for null characteristic");
			return null;
		}
		for(int i=0;i<mChrInfoGuest.length;i++){
			ChrInfo chr = mChrInfoGuest[i];
			if(chr==null) continue;
			if(chr.chrUUID == null) continue;
			if(!chr.chrUUID.equals(chrUUID)) continue;
			return chr;
		}
		return null;
	}

	/**
	 * Builds three characteristics that share one client characteristic configuration descriptor:
	 * the first two allow read, write and notify, the third only read. It then registers them as
	 * guest slots 0, 1 and 2 in that order.
	 */
	private BleService createGuestService(){
		// Create a guest service
		final BleCharacteristicPermission[] perm = { BleCharacteristicPermission.READ, BleCharacteristicPermission.WRITE };
		final BleCharacteristicProperty[] prop = { 	BleCharacteristicProperty.READ,
													BleCharacteristicProperty.WRITE,
													BleCharacteristicProperty.WRITE_NO_RESPONSE,
													BleCharacteristicProperty.NOTIFY };

		// For the subscribe function
		BleDescriptor desc1 = new BleDescriptor(
				Uuids.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID,
				BleDescriptorPermission.READ,
				BleDescriptorPermission.WRITE
		);
		final BleCharacteristic guestChrId = new BleCharacteristic(
				UUID.fromString(UUID2_CHAR_ID), prop, perm, desc1);
		final BleCharacteristic guestChrCmd = new BleCharacteristic(
				UUID.fromString(UUID2_CHAR_CMD), prop, perm, desc1);
		final BleCharacteristic guestChrAck = new BleCharacteristic(
				UUID.fromString(UUID2_CHAR_ACK),
				desc1,
				BleCharacteristicPermission.READ, BleCharacteristicProperty.READ );
		final BleService guestService = new BleService(
				UUID.fromString(UUID2_WANTED_SERVICE),
				guestChrId, guestChrCmd, guestChrAck );
		int idx = 0;
		LookupCharacteristicGuest(idx++,UUID2_WANTED_SERVICE,UUID2_CHAR_ID);
		LookupCharacteristicGuest(idx++,UUID2_WANTED_SERVICE,UUID2_CHAR_CMD);
		LookupCharacteristicGuest(idx++,UUID2_WANTED_SERVICE,UUID2_CHAR_ACK);
		return guestService;
	}

	/**
	 * Built once and cached until deinitialize, so the guest slots are registered on first use.
	 */
	private BleService guestService(){
		if(_guestService==null) _guestService = createGuestService();
		return _guestService;
	}

	private boolean mAddedService = false;

	/**
	 * Only logs; the advertised content is fixed in mAdvertisePacket.
	 */
	public void setPeripheralName(String newName){
		log("called setPeripheralName " + newName);
	}

	/**
	 * Only logs and confirms ServiceAdded to Unity; startAdvertising is what adds the guest
	 * service.
	 */
	public void addService(String serviceUUID){
		log("called addService " + serviceUUID);
		sendUnityMessage(String.format(Locale.US,"%s~%s","ServiceAdded",serviceUUID));

	}

	public void removeService(String serviceUUID){
		log("called removeService " + serviceUUID);

	}

	public void removeServices(){
		log("called removeServices");

	}

	public void addCharacteristic(String chrUUID){
		log("called addCharacteristic " + chrUUID);
	}

	public void removeCharacteristic(String chrUUID){
		log("called removeCharacteristic " + chrUUID);
	}

	public void removeCharacteristics(){
		log("called removeCharacteristics");

	}

	/**
	 * Replaces the stored value that later incoming reads return, decoded from Base64. An
	 * unregistered UUID is ignored, and a malformed UUID string throws from UUID.fromString.
	 */
	public void updateCharacteristic(String chrUUID,String data){
		log("called updateCharacteristic " + chrUUID + "," + data);
		ChrInfo c = FindCharacteristicGuest(UUID.fromString(chrUUID));
		if(c==null) return;
		c.last_value = Base64.Instance.Decode(data);
		if(c.isSubscribed){
		}
	}

	/**
	 * Logs the first missing precondition and then does nothing. With all of them met it installs
	 * the server listeners, adds the guest service once per session, and restarts or keeps
	 * advertising according to canStopAdvertising. The start result is only logged;
	 * StartedAdvertising is sent either way.
	 */
	public void startAdvertising(){
		log("Called startAdvertising");
		if(mManager == null) {
			log("No BleManager");
		}
		else
		if(mServer == null) {
			log("No mServer");
		}
		else
		if(!canAdvertise) {
			log("Not initialized for advertising");
		}

		if(mManager!=null && mServer != null && canAdvertise && mAdvertisingListener!=null)
		{
			mServer.setListener_Incoming(mIncomingListener);
			mServer.setListener_Outgoing(mOutgoingListener);
			mServer.setListener_State(mServerStateListener);
			mServer.setListener_ConnectionFail(mServerFailListener);

			// The guest service is added once per server session. closeServer and deinitialize
			// clear the flag so it is added again.
			if(!mAddedService){
				mAddedService=true;
				// Clean up any previous service
				mServer.removeAllServices();
				// Add the guest service
				BleServer.ServiceAddListener.ServiceAddEvent e1 = mServer.addService(guestService());
				// A NULL status is not logged as a failure.
				if(e1.wasSuccess()==false && e1.status()!= BleServer.ServiceAddListener.Status.NULL)
				{
					log("Failed to add service " + e1.toString());
				}
			}
			if( mIsAdvertising )
			{
				// We don't need to stop advertising now
				if(canStopAdvertising==false){
					log("Keep on advertising, to reduce address proliferation");
					sendUnityMessage("StartedAdvertising");
					return;
				}
				log("Need to stop advertising before starting again");
				if(mServer!=null){
					mServer.stopAdvertising();
					mIsAdvertising = false;
				}
			}
			BleServer.AdvertisingListener.AdvertisingEvent ev = mServer.startAdvertising(mAdvertisePacket,mAdvertiseSettings, mAdvertisingListener);
			// Set before the result is checked, so the next call takes the stop-or-keep branch
			// whatever the outcome was.
			mIsAdvertising = true;
			if(ev.wasSuccess()){
				log("Started Advertising");
			} else
			if(ev.status()==BleServer.AdvertisingListener.Status.NULL)
				log("Started Advertising (null status)");
			else
				log("Advertising failed to start: " + ev.toString());
			sendUnityMessage("StartedAdvertising");
		}
	}

	/**
	 * With canStopAdvertising false it only reports StoppedAdvertising and leaves advertising and
	 * mIsAdvertising unchanged; with no server nothing is sent.
	 */
	public void stopAdvertising(){
		log("Called stopAdvertising");
		if(canStopAdvertising==false){
			sendUnityMessage("StoppedAdvertising");
		} else
		if(mServer!=null){
			mIsAdvertising = false;
			mServer.stopAdvertising();
			sendUnityMessage("StoppedAdvertising");
		}
	}

	/**
	 * Clearing mAddedService makes the next startAdvertising add the guest service again;
	 * mIsAdvertising is left unchanged.
	 */
	public void closeServer(){
		log("Called closeServer");
		if(mServer!=null){
			if(mAddedService){
				mAddedService = false;
				// Clean up any previous service
				mServer.removeAllServices();
				log("MLS: Removed all services");
			}
			mServer.disconnect();
		}
	}

	/**
	 * Connectable advertisement listing the guest service UUID, which FilterForGuestOrDrone on a
	 * scanning central uses to mark a guest.
	 */
	private final BleAdvertisingPacket mAdvertisePacket = new BleAdvertisingPacket(
			new UUID[]{ UUID.fromString(UUID2_WANTED_SERVICE) },
			null,
			BleAdvertisingPacket.Option.CONNECTABLE.bit(),
			0,
			null);

	private final BleAdvertisingSettings mAdvertiseSettings = new BleAdvertisingSettings(
			BleAdvertisingSettings.BleAdvertisingMode.AUTO,
			BleAdvertisingSettings.BleTransmissionPower.MEDIUM,
			Interval.ZERO);

	/**
	 * Tracks only what startAdvertising and stopAdvertising did; the advertising listener only
	 * logs and never updates it.
	 */
	private boolean mIsAdvertising = false;
	private final BleServer.AdvertisingListener mAdvertisingListener = new BleServer.AdvertisingListener()
	{
		@Override public void onEvent(BleServer.AdvertisingListener.AdvertisingEvent e)
		{
			log("Advertising Listener event: " + e.status().toString());
		}
	};
	/**
	 * Logs the outcome of read responses and notifications sent by the server; nothing goes to
	 * Unity.
	 */
	private final BleServer.OutgoingListener mOutgoingListener = new BleServer.OutgoingListener()
	{
		@Override public void onEvent(BleServer.OutgoingListener.OutgoingEvent e)
		{
			if( e.wasSuccess() )
			{

				if(e.type().isNotificationOrIndication()){
					log("Notification sent");
				} else
					log("Read responded to");
			}
			else if( e.status() == BleServer.OutgoingListener.Status.NO_RESPONSE_ATTEMPTED){
				// A simple write, before the buffer filled up
				log("No request attempted");
			}
			else
			{
				log("Problem with read/notification: " + e.toString());
			}
		}
	};

	/**
	 * Logs server connection state changes only; Unity is not told.
	 */
	private final BleServer.StateListener mServerStateListener = new BleServer.StateListener() {
		@Override public void onEvent(BleServer.StateListener.StateEvent e) {
			if (e.didEnter(BleServerState.DISCONNECTED)) {
				log("Server DISCONNECTED!");
			} else if (e.didEnter(BleServerState.CONNECTING)) {
				log("Server CONNECTING!");
			} else if (e.didEnter(BleServerState.CONNECTED)) {
				log("Server CONNECTED!");
			}
		}
	};
}

/*
 * Finds Bluetooth controllers of two kinds, reads their firmware version or flashes new firmware,
 * and reports progress through fields that callers poll. A scan, or a pass over bonded devices,
 * hands each device to ProccessFoundDevice, which either opens a GATT connection to a controller
 * in normal mode or starts a Nordic DFU upload to one whose name marks its bootloader. On GATT
 * service discovery, gattCallback caches the write and read characteristics and sends the step
 * chosen by command and deviceType. Version replies arrive in the read or notify callbacks. The
 * fields state, errorCode, mPercent and firmwareVersionNumber are written by these callbacks and
 * read by the Get methods. Call the constructor, then InitPlugin, then a scan method.
 */
package com.cyriro.otaplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class OTA
{
	private Context mContext;
	/**
	 * Returned unchanged by GetPluginVersion.
	 */
	static String pluginVersion = "V1.4";
	/**
	 * Callers see only ordinals through GetErrorCode (none 0, deviceNotFound 1, noDFUService 2),
	 * so reordering the constants changes the numbers they get.
	 */
	enum ErrorCode {none,deviceNotFound,noDFUService};
	/**
	 * GetState returns the ordinal, so this order is the contract with callers: for example
	 * State_firmwareUpdateFinished is 6 and State_checkFimwareVersionHaveResult is 11.
	 */
	enum State {State_doNothing,State_scanForDevicesStart,State_scanForDevicesInProgress,State_scanForDevicesFinished,State_firmwareUpdateStart,State_firmwareUpdateInProgress,State_firmwareUpdateFinished,State_deviceDisconnecting,State_deviceDisconnected,State_error,State_checkFimwareVersionInProgress,State_checkFimwareVersionHaveResult};
	State state = State.State_doNothing;
	ErrorCode errorCode=ErrorCode.none;
	/**
	 * ProccessFoundDevice sets this and the address for every device it examines, ignored ones
	 * included, so they hold the last device seen rather than the last match.
	 */
	String deviceName;
	String deviceHardwareAddress;
	/**
	 * Fraction from 0 to 1, written by the DFU progress callback and reset to 0 by UpdateFirmware.
	 */
	float mPercent=0;
    private BluetoothAdapter bluetoothAdapter;
	private BluetoothDevice selectedDevice;
    private BluetoothGatt bluetoothGatt;
	/**
	 * Joined to the file name with plain concatenation, so it must already end with a path
	 * separator.
	 */
	String firmwarePath="";
	/**
	 * Base name ending in a dot; FlashDevice appends "zip". The automatic bootloader matches in
	 * ProccessFoundDevice flash this name, not the one passed to UpdateFirmware.
	 */
	String firmwareFileName = "fw_vrse_01762_pd_14756_dfu.";
	String firmwareFileToCheck = "";
	String errorString = "";
	/**
	 * Matched against UUID.toString(), which is lowercase, so these strings must stay lowercase to
	 * be found.
	 */
	private final String VRSE_writeCharacteristicUUID = "77ae0002-719e-b8be-e611-dc493e2e5058";
	private final String VRSE_readCharacteristicUUID = "77ae0003-719e-b8be-e611-dc493e2e5058";
	// Recoil vars
	private final String RECOIL_writeCharacteristicUUID = "e6f59d13-8230-4a5c-b22f-c062b1d329e3";
	private final String RECOIL_readCharacteristicUUID = "e6f59d11-8230-4a5c-b22f-c062b1d329e3";
	/**
	 * Chooses the characteristic pair and protocol used in onServicesDiscovered and the read
	 * callbacks. ProccessFoundDevice, CheckFirmwareVersion and SetDeviceType set it.
	 */
	int deviceType = deviceType_VRSE;
	static int deviceType_VRSE = 0;
	static int deviceType_RECOIL = 1;
	/**
	 * Exclusive upper bound checked by SetDeviceType.
	 */
	static int deviceType_MAX = 2;
	/**
	 * Read by the GATT callbacks after connecting, so it must be set before the scan that leads to
	 * the connection.
	 */
	int command = 0;  // 0 = Check firmware version, 1 = Flash
	/**
	 * Sequence byte of the RECOIL command. It is advanced by 0x10 modulo 256 before each send, so
	 * starting at 1 the sends use 0x11, 0x21, and after 0xF1 it wraps to 0x01.
	 */
	int cmdSequence = 1; 
	/**
	 * Gates the broadcast receiver: while false, discovery-started and device-found events are
	 * ignored.
	 */
	boolean discover = false;
    BluetoothGattCharacteristic VRSE_gattWriteCharacteristic;
    BluetoothGattCharacteristic VRSE_gattReadCharacteristic;
	BluetoothGattCharacteristic RECOIL_gattWriteCharacteristic;
    BluetoothGattCharacteristic RECOIL_gattReadCharacteristic;
	byte[] readBuffer = new byte[20];
	/**
	 * Last decoded version; no scan method clears it, so it keeps the earlier value until a new
	 * reply arrives.
	 */
	int firmwareVersionNumber = 0;
	/**
	 * Name filter for ProccessFoundDevice, compared ignoring case; null switches the filter off.
	 */
	String scanForSSID = "";

	// Constructor
	public OTA(Context InContext)
	{
		Log.d("OTAPLUGIN","OTA()");
		mContext = InContext;
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		// Field initialisers run before the constructor body, so mReceiver already exists when it
		// is registered here.
		mContext.registerReceiver(mReceiver, intentFilter);
		errorCode = ErrorCode.none;
		state = State.State_doNothing;
		Log.d("OTAPLUGIN","End of OTA()");
	}

	public boolean InitPlugin()
	{
		Log.d("OTAPLUGIN","InitPlugin()");
        // Every scan method dereferences bluetoothAdapter, so InitPlugin must have returned true
        // before any scan is started.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter the method returns before registering the DFU listener, so no progress
        // or state updates will arrive.
        if (bluetoothAdapter == null)
        {
            return false;
        }
		// Lets the DFU callbacks below update state and mPercent during an upload.
		DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);
		Log.d("OTAPLUGIN","End of InitPlugin()");
		return true;
	}

	/**
	 * Returns true only when the device was acted on (a GATT connection or a flash start), which
	 * lets the bonded-device loop stop at the first match.
	 */
	private boolean ProccessFoundDevice(final BluetoothDevice device)
	{
		deviceName = device.getName();
		deviceHardwareAddress = device.getAddress();
		if (deviceName==null)
		{
			Log.d("OTAPLUGIN","Device name null, exiting");
		}
		else if ((scanForSSID != null) && (!scanForSSID.equalsIgnoreCase(device.getName()) ) )
        {
            Log.d("OTAPLUGIN","Ignoring device " + device.getName() + " Searching for " + scanForSSID);
        }
        else
        {
            Log.d("OTAPLUGIN","Found - " + deviceName + "-" + deviceHardwareAddress);

            // VRSE Controllers NON DFU mode
            if ((deviceName.equals("CyriRo_HC")))
            {
                Log.d("OTAPLUGIN","CyriRo_HC");
                discover = false;
                bluetoothGatt = device.connectGatt(mContext, false, gattCallback);
                scanForSSID = "VRSE_BL";
                deviceType = deviceType_VRSE;
                return true;
            } else if ((deviceName.equals("VRSE_Controller")))
            {
                Log.d("OTAPLUGIN","VRSE_Controller");
                discover = false;
                bluetoothGatt = device.connectGatt(mContext, false, gattCallback);
                scanForSSID = "VRSE_BL";
                deviceType = deviceType_VRSE;
                return true;
            }

            // VRSE controller DFU MODE
            else if ((deviceName.equals("VRSE_BL")))
            {
                Log.d("OTAPLUGIN","FOUND VRSE IN DFU-READY MODE");
                discover = false;
                selectedDevice = device;
                bluetoothAdapter.cancelDiscovery();
                FlashDevice(firmwareFileName);
                return true;
            }

            // RECOIL controller DFU MODE
            else if ((deviceName.equals("SRG1_BL")))
            {
                Log.d("OTAPLUGIN","FOUND RECOIL IN DFU-READY MODE");
                discover = false;
                selectedDevice = device;
                bluetoothAdapter.cancelDiscovery();
                FlashDevice(firmwareFileName);
                return true;
            }

            // RECOIL controllers NON DFU mode
            else if (deviceName.startsWith("SRG1"))
            {
                Log.d("OTAPLUGIN","RECOIL");
                discover = false;
                bluetoothGatt = device.connectGatt(mContext, false, gattCallback);
                scanForSSID = "SRG1_BL";
                deviceType = deviceType_RECOIL;
                return true;
            }
        }
		return false;
	}

	/**
	 * Starts a flash scan that first matches only "VRSE_Controller", so the "CyriRo_HC" branch
	 * cannot match under this filter.
	 */
	public boolean ScanForDevices(int id)
	{
		scanForSSID = "VRSE_Controller";
		Log.d("OTAPLUGIN","ScanForDevices()");
		// Cancels a running discovery first. Its finish broadcast then arrives while discover is
		// true and state is State_doNothing, which the receiver ignores.
		if (bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();

		bluetoothAdapter.startDiscovery();
		discover = true;
		deviceHardwareAddress = "";
		deviceName = "";
        errorCode=ErrorCode.none;
        state = State.State_doNothing;
        selectedDevice = null;
		command = 1; // Flash
		return true;
	}

    public boolean ScanForDevices(String SSID)
    {
        // A null filter lets every named bonded device be classified without discovery. For
        // example, a bonded "SRG1-7" gets a GATT connection, the filter becomes "SRG1_BL", and the
        // method returns true.
        scanForSSID = null; // So we can check bonded devices
        command = 1; // Flash, for a bonded controller acted on below or for the scan
        // Check for bonded devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice bt : pairedDevices)
        {
            Log.d("OTAPLUGIN","Checking bonded device: " + bt.getName());
            if (ProccessFoundDevice(bt))
            {
                // Returning here skips the resets below, so discover, state and errorCode keep
                // whatever values the match or an earlier run left.
                return true;
            }
        }
        scanForSSID = SSID;
        // Scan for device with SSID
        Log.d("OTAPLUGIN","ScanForDevices() Looking for " + SSID);
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();

        bluetoothAdapter.startDiscovery();
        discover = true;
        deviceHardwareAddress = "";
        deviceName = "";
        errorCode=ErrorCode.none;
        state = State.State_doNothing;
        selectedDevice = null;
        return true;
    }

	/**
	 * scanForSSID is left as the last call set it, for example "VRSE_BL" after a flash, so only
	 * devices passing that filter are checked.
	 */
	public boolean CheckFirmwareVersion(String firmwareFile)
	{
		firmwareFileToCheck = firmwareFile;
		// Only the starting type: a matching "SRG1" name switches it to RECOIL in
		// ProccessFoundDevice.
		deviceType = deviceType_VRSE;
		Log.d("OTAPLUGIN","CheckFirmwareVersion()");
		if (bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();

		bluetoothAdapter.startDiscovery();
		discover = true;
		deviceHardwareAddress = "";
		deviceName = "";
		errorCode=ErrorCode.none;
		state = State.State_doNothing;
		selectedDevice = null;
		command = 0; // Check version
		return true;
	}

    /**
     * Sets the filter to the given name and keeps deviceType until a matching device sets it.
     */
    public  boolean RequestFirmwareVersion(String SSID)
    {
        Log.d("OTAPLUGIN","RequestFirmwareVersion()");
        scanForSSID = SSID;
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();

        bluetoothAdapter.startDiscovery();
        discover = true;
        deviceHardwareAddress = "";
        deviceName = "";
        errorCode=ErrorCode.none;
        state = State.State_doNothing;
        selectedDevice = null;
        command = 0; // Check version
        return true;
    }

	/**
	 * Flashes the device from the last bootloader match using the given file name; it returns true
	 * once the upload is requested, not when it finishes.
	 */
	public boolean UpdateFirmware(String Name , String DeviceUUID, String firmwareFile,int id)
	{
		Log.d("OTAPLUGIN","UpdateFirmware()");
		Log.d("OTAPLUGIN","Starting flash");
		mPercent = 0;
		// Nothing can be flashed until a scan has matched a controller in its bootloader.
		if (selectedDevice == null)
		{
			errorCode = ErrorCode.deviceNotFound;
			return false;
		}
		FlashDevice(firmwareFile);
		return true;
	}

// Query methods to get current status/data from the plugin
	public float GetPercentDone()
	{
		return mPercent;
	}

	public String GetDeviceName()
	{
		return deviceName;
	}

	public String GetDeviceHardwareAddress()
	{
		return deviceHardwareAddress;
	}

	public int GetState()
	{
		// For example, after onDfuCompleted this returns 6.
		return state.ordinal();
	}
	
	public int GetErrorCode()
	{
		return errorCode.ordinal();
	}

    public String GetErrorString()
    {
        return errorString;
    }
	
	public void ResetErrorCode()
	{
        errorCode = ErrorCode.none;
	}
	
	public int GetFirmwareVersion()
	{
		return firmwareVersionNumber;
	}

	/**
	 * Accepts a value only below deviceType_MAX; the next connection's service discovery uses it.
	 */
	public boolean SetDeviceType(int device)
	{
		if (device>=deviceType_MAX)
        {
            return false;
        }
		deviceType = device;		
		return true;
	}
	
	// Local functions
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			// Discovery broadcasts arrive through this receiver. Started and found events count
			// only while discover is true; a finish is handled as described below.
			String action = intent.getAction();
		    // Scan end is handled even when discover is false. selectedDevice is set only by a
		    // bootloader match, so any scan that ends without one reports deviceNotFound. A finish
		    // that comes after a new scan was asked for, and before that scan has started, ends the
		    // discovery that the new scan cancelled, and is ignored.
		    if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && !(discover && state == State.State_doNothing))
			{
				state = State.State_scanForDevicesFinished;
				if (selectedDevice==null)
				{
					errorCode=ErrorCode.deviceNotFound;
				}	
				discover = false;
				Log.d("OTAPLUGIN","Scan for devices finished");
			}
		    // The ProccessFoundDevice branches that act clear discover, so later found events from
		    // the same discovery are dropped until onServicesDiscovered sets discover again for a
		    // flash.
		    if (discover==true)
		    {
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
                {
                    state = State.State_scanForDevicesStart;
                    errorCode=ErrorCode.none;
                    Log.d("OTAPLUGIN","Scan for devices started");
                }
                else if (BluetoothDevice.ACTION_FOUND.equals(action))
                {
                    Log.d("OTAPLUGIN","Device found");
                    // The device comes in the broadcast extra and goes through the same name
                    // filter as the bonded pass.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					ProccessFoundDevice(device);
                }
		    }
		}
	};
	
	
	// OTA Progress callbacks
	private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter()
	{
        @Override
        public void onDeviceConnecting(final String deviceAddress)
        {
			Log.d("OTAPLUGIN",deviceAddress + " Connecting");
        }
 
        @Override
        public void onDfuProcessStarting(final String deviceAddress)
        {
			Log.d("OTAPLUGIN",deviceAddress + " Starting");
			// The DFU library reports through these callbacks. Each state they set replaces the
			// previous one, so callers that poll slowly may miss short states.
			state = State.State_firmwareUpdateStart;
        }
 
        @Override
        public void onDfuProcessStarted(final String deviceAddress)
        {
			Log.d("OTAPLUGIN",deviceAddress + " Started");

			state = State.State_firmwareUpdateInProgress;
        }
 
        @Override
        public void onEnablingDfuMode(final String deviceAddress)
        {
			Log.d("OTAPLUGIN",deviceAddress + " Enabling DFU mode");
        }
 
        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal)
        {
			// The library reports whole percent, for example 45 becomes 0.45.
			mPercent = percent*0.01f;
			Log.d("OTAPLUGIN",deviceAddress + " Progress changed");
        }
 
        @Override
        public void onFirmwareValidating(final String deviceAddress)
        {
			Log.d("OTAPLUGIN",deviceAddress + " Firmware Validating");
        }
 
        @Override
        public void onDeviceDisconnecting(final String deviceAddress)
        {
			Log.d("OTAPLUGIN",deviceAddress + " Disconnecting");
			state = State.State_deviceDisconnecting;
        }
 
        @Override
        public void onDeviceDisconnected(final String deviceAddress)
        {
			Log.d("OTAPLUGIN",deviceAddress + " Disconnected");
			state = State.State_deviceDisconnected;
        }
 
        @Override
        public void onDfuCompleted(final String deviceAddress)
        {
			Log.d("OTAPLUGIN",deviceAddress + " Completed");
			// Completion sets only state; errorCode and mPercent keep their values.
			state = State.State_firmwareUpdateFinished;
        }
 
        @Override
        public void onDfuAborted(final String deviceAddress)
        {
			// An abort leaves state as the previous callback set it.
			Log.d("OTAPLUGIN",deviceAddress + " Aborted");
        }
 
        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message)
        {
			Log.d("OTAPLUGIN","Error - " + deviceAddress + "- " + message);
			// Sets state and the message but not errorCode, so GetErrorCode can still report none
			// after a failed upload.
			state = State.State_error;
			errorString = message;
        }
	};

	/**
	 * selectedDevice is dereferenced without a check, so callers must set it first, as
	 * ProccessFoundDevice and UpdateFirmware do.
	 */
	protected void FlashDevice(String flashFileName)
	{
		errorCode = ErrorCode.none;
		Log.d("OTAPLUGIN","Attempting to flash controller with...."+firmwarePath+flashFileName);
		Log.d("OTAPLUGIN","context package = "+mContext.getPackageName());
		Log.d("OTAPLUGIN","context package resource = "+mContext.getPackageResourcePath());
		// The address and name come from the device found in bootloader mode, and the bond is kept
		// across the update.
		final DfuServiceInitiator starter = new DfuServiceInitiator(selectedDevice.getAddress()).setDeviceName(selectedDevice.getName()).setKeepBond(true);
		// For example, the path "/fw/" with the default name gives
		// "/fw/fw_vrse_01762_pd_14756_dfu.zip".
		starter.setZip(firmwarePath+flashFileName+"zip");
		starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
		starter.setDisableNotification(true);
		// Runs the upload in the DfuService class of this package; progress comes back through
		// mDfuProgressListener.
		starter.start(mContext, DfuService.class);
		Log.d("OTAPLUGIN","Done starter.start(context,DfuService.class)");
	}

	public void SetFirmwarePath(String path)
	{
		firmwarePath = path;
	}

    public void SetFirmwareFileName(String FileName)
    {
        firmwareFileName = FileName;
    }
    
// BLE code
		
	private final BluetoothGattCallback gattCallback = new  BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			Log.d("OTAPLUGIN","connection Status: " + status);
			switch (newState)
			{
				case BluetoothProfile.STATE_CONNECTED:
					Log.d("OTAPLUGIN", "gattCallback = STATE_CONNECTED");
					// Characteristics can be looked up only after service discovery, so all the
					// command logic waits for onServicesDiscovered.
					gatt.discoverServices();
					break;

				case BluetoothProfile.STATE_DISCONNECTED:
					Log.d("OTAPLUGIN", "gattCallback = STATE_DISCONNECTED");
					// Each check or command uses a fresh connection, so this one is let go.
					gatt.close();
					break;

				default:
					Log.d("OTAPLUGIN", "gattCallback = STATE_OTHER");
					break;
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
		    // Caches each known characteristic by UUID. The fields are not cleared first, so one
		    // missing on this device keeps the value from an earlier connection.
		    List<BluetoothGattService> services = gatt.getServices();
			Log.d("OTAPLUGIN", "onServicesDiscovered " + services.toString());
		    for (BluetoothGattService lService : services)
		    {
                UUID lServiceUUID = lService.getUuid();
                Log.d("OTAPLUGIN", "Service: " + lServiceUUID.toString() );
		    	List<BluetoothGattCharacteristic> gattCharacteristics = lService.getCharacteristics();
		    	for (final  BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
		    	{
					String characteristicUUIDstring = gattCharacteristic.getUuid().toString();
					Log.d("OTAPLUGIN", "BluetoothGattCharacteristic: " + characteristicUUIDstring );

		        	if (VRSE_writeCharacteristicUUID.equals(characteristicUUIDstring))
					{
						VRSE_gattWriteCharacteristic = gattCharacteristic;
						Log.d("OTAPLUGIN", "VRSE_writeCharacteristicUUID found ");
					}

		        	if (VRSE_readCharacteristicUUID.equals(characteristicUUIDstring))
					{
						VRSE_gattReadCharacteristic = gattCharacteristic;
						Log.d("OTAPLUGIN", "VRSE_readCharacteristicUUID found ");

						Log.d("OTAPLUGIN", "VRSE_gattReadCharacteristic properties = " + VRSE_gattReadCharacteristic.getProperties());

						//Check to see if you can read the characteristic
						if(isCharacterisitcReadable(VRSE_gattReadCharacteristic))
						{
							Log.d("OTAPLUGIN", "VRSE_readCharacteristic is Readable" );
						}

						//Check to see if you can receive notifications
						if(isCharacterisiticNotifiable(VRSE_gattReadCharacteristic))
						{
							Log.d("OTAPLUGIN", "VRSE_readCharacteristic is Notifiable" );
						}
						// Enables local delivery only; the descriptor write that asks the
						// controller to notify happens in onCharacteristicWrite.
						gatt.setCharacteristicNotification(VRSE_gattReadCharacteristic, true);
					}

					if (RECOIL_writeCharacteristicUUID.equals(characteristicUUIDstring))
					{
						RECOIL_gattWriteCharacteristic = gattCharacteristic;
						Log.d("OTAPLUGIN", "RECOIL_writeCharacteristicUUID found ");
					}
					if (RECOIL_readCharacteristicUUID.equals(characteristicUUIDstring))
					{
						RECOIL_gattReadCharacteristic = gattCharacteristic;
						Log.d("OTAPLUGIN", "RECOIL_readCharacteristicUUID found ");
					}
		    	}
		    }

			//VRSE Specific
			if (deviceType == deviceType_VRSE)
			{
                // Flash step for VRSE: a two-byte command with no response. Setting discover again
                // lets the still-running discovery's results reach ProccessFoundDevice with the
                // bootloader-name filter.
                if (command == 1)
                {
                    byte[] writeValue = new byte[2];
                    writeValue[0] = 9;
                    writeValue[1] = 1;
                    VRSE_gattWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    VRSE_gattWriteCharacteristic.setValue(writeValue);
                    gatt.writeCharacteristic(VRSE_gattWriteCharacteristic);
                    discover = true;
                } else if (command == 0)
                {
                    // Version step for VRSE: the reply comes as a notification once
                    // onCharacteristicWrite has enabled it.
                    Log.d("OTAPLUGIN", "Asking for VRSE version");
                    byte[] writeValue = new byte[2];
                    writeValue[0] = 4;
                    writeValue[1] = 6;
                    VRSE_gattWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    VRSE_gattWriteCharacteristic.setValue(writeValue);
                    gatt.writeCharacteristic(VRSE_gattWriteCharacteristic);
                }
            }
            else if (deviceType == deviceType_RECOIL)
            {
                // Flash step for RECOIL: a 20-byte frame whose first byte is the advanced sequence
                // number, sent with a response.
                if (command == 1)
                {
                    cmdSequence = (cmdSequence + 0x10) & 0xff; // Increment sequence

                    byte[] writeValue = new byte[20];
                    writeValue[0] = (byte)cmdSequence;
                    writeValue[1] = 0x00;
                    writeValue[2] = 0x00;
                    writeValue[3] = 0x01;

                    writeValue[4] = 0x00;
                    writeValue[5] = 0x00;
                    writeValue[6] = 0x00;
                    writeValue[7] = (byte) 0xFF;

                    writeValue[8] = (byte) 0xFF;
                    writeValue[9] = (byte) 0xFF;
                    writeValue[10] = (byte) 0xFF;
                    writeValue[11] = (byte) 0xFF;
                    writeValue[12] = (byte) 0xFF;
                    writeValue[13] = 0x00;

                    writeValue[14] = 0x00;
                    writeValue[15] = 0x00;

                    writeValue[16] = 0x00;
                    writeValue[17] = 0x00;
                    writeValue[18] = 0x00;
                    writeValue[19] = 0x00;

                    RECOIL_gattWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    RECOIL_gattWriteCharacteristic.setValue(writeValue);
                    gatt.writeCharacteristic(RECOIL_gattWriteCharacteristic);
                    discover = true;
                } else if (command == 0)
				{
					Log.d("OTAPLUGIN","Asking for RECOIL version");
					// The RECOIL version is read directly; the value arrives in
					// onCharacteristicRead.
					gatt.readCharacteristic(RECOIL_gattReadCharacteristic);
				}
            }
		}

		public void onCharacteristicRead(BluetoothGatt gatt,  BluetoothGattCharacteristic characteristic, int status)
		{
			Log.d("OTAPLUGIN", "onCharacteristicRead " + characteristic.toString());

			// Only a successful read while deviceType is RECOIL is decoded; anything else is
			// dropped without changing state.
			if ( (status == BluetoothGatt.GATT_SUCCESS) && (deviceType == deviceType_RECOIL) )
			{
				readBuffer = characteristic.getValue();
				for (int i = 0; i < readBuffer.length; i++)
				{
					int c = readBuffer[i];
					Log.d("OTAPLUGIN", "RECOIL Characteristics Read " + c);
				}
				// Big-endian from the first two bytes, read unsigned: bytes 0x02 and 0x0A give
				// 2*256+10 = 522.
				firmwareVersionNumber =  characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)*256;
				firmwareVersionNumber += characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
				state = State.State_checkFimwareVersionHaveResult;
				Log.d("OTAPLUGIN", "Firmware Version Number " +  firmwareVersionNumber);
				Log.d("OTAPLUGIN", "Switching state to " +  state );
				// Disconnecting leads to STATE_DISCONNECTED, where the connection is closed.
				gatt.disconnect();
			}

		}

		public void onCharacteristicWrite(BluetoothGatt gatt,  BluetoothGattCharacteristic characteristic, int status)
		{
            Log.d("OTAPLUGIN", "onCharacteristicWrite " + characteristic.toString());
            // Only the VRSE version request continues here; a flash write gets no follow-up.
            if ((status == BluetoothGatt.GATT_SUCCESS) && (command == 0) &&
                    (characteristic.getUuid().equals(VRSE_gattWriteCharacteristic.getUuid())) )
            {
                Log.d("OTAPLUGIN", "Setting up VRSE Characteristics Read");
                gatt.setCharacteristicNotification(VRSE_gattReadCharacteristic, true);
                // Uses the first descriptor of the read characteristic as the notification switch,
                // so that descriptor must come first in the list.
                BluetoothGattDescriptor descriptor = VRSE_gattReadCharacteristic.getDescriptors().get(0);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
		}

        public void onCharacteristicChanged(BluetoothGatt gatt,  BluetoothGattCharacteristic characteristic)
        {
            Log.d("OTAPLUGIN", "onCharacteristicChanged " + characteristic.toString());
            // Not gated on command, so any VRSE notification on the read characteristic is decoded
            // as a version. VRSE_gattReadCharacteristic must already be cached.
            if (  (characteristic.getUuid().equals(VRSE_gattReadCharacteristic.getUuid())) &&
                  (deviceType == deviceType_VRSE) )
            {
				readBuffer = characteristic.getValue();
				// Logs six bytes, so the reply must be at least six bytes long.
				for (int i = 0; i < 6; i++)
				{
					int c = readBuffer[i];
					Log.d("OTAPLUGIN", "VRSE Characteristics Read " + c);
				}
				// Bytes 4 and 5, big-endian and unsigned: 0x01 and 0x03 give 259.
				firmwareVersionNumber =  characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4)*256;
				firmwareVersionNumber += characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
				state = State.State_checkFimwareVersionHaveResult;
				Log.d("OTAPLUGIN", "Firmware Version Number " +  firmwareVersionNumber);
				Log.d("OTAPLUGIN", "Switching state to " +  state );
				gatt.disconnect();
            }
        }

		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
            Log.d("OTAPLUGIN", "onDescriptorRead " + descriptor.toString());
            // Marks a result and disconnects but does not decode the descriptor, so
            // firmwareVersionNumber keeps its earlier value.
            if ( deviceType == deviceType_VRSE)
			{
				Log.d("OTAPLUGIN", "VRSE descripter " + descriptor.getValue().toString() );
				readBuffer = descriptor.getValue();
				state = State.State_checkFimwareVersionHaveResult;
				Log.d("OTAPLUGIN", "Firmware Version Number " +  firmwareVersionNumber);
				Log.d("OTAPLUGIN", "Switching state to " +  state );
				gatt.disconnect();
            }
		}

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // Logs only; the version result waits for onCharacteristicChanged.
            Log.d("OTAPLUGIN", "onDescriptorRead " + descriptor.toString());
        }
	};

	public static boolean isCharacteristicWriteable(BluetoothGattCharacteristic pChar)
	{
		// True if either write flag is set, with or without response.
		return (pChar.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
	}

	/**
	 * Check if a characteristic has READ property
	 */
	public static boolean isCharacterisitcReadable(BluetoothGattCharacteristic pChar)
	{
		// Tests the PROPERTY_READ bit of the property mask.
		return ((pChar.getProperties() &
				BluetoothGattCharacteristic.PROPERTY_READ) != 0);
	}

	/**
	 * Check if a characteristic supports Notify
	 */
	public boolean isCharacterisiticNotifiable(BluetoothGattCharacteristic pChar)
	{
		// Tests the PROPERTY_NOTIFY bit; onServicesDiscovered only logs the result.
		return (pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
	}

	public float GetBatteryPct()
	{
		Log.d("OTAPLUGIN","GetBatteryPct()");
		Intent batteryStatus = GetBatteryStatusIntent();

		// A missing extra falls back to -1; with both missing the result is -1/-1 = 1.0.
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// For example, level 45 and scale 100 give 0.45.
		return level / (float)scale;
	}

	public boolean IsBatteryCharging()
	{
		Intent batteryStatus = GetBatteryStatusIntent();
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A full battery also counts as charging.
		return (status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL);
	}

	private Intent GetBatteryStatusIntent()
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// With a null receiver this call registers nothing and returns the last
		// ACTION_BATTERY_CHANGED broadcast, which holds the level, scale and status extras.
		return this.mContext.registerReceiver(null, ifilter);
	}

	public String GetPluginVersion()
	{
		return pluginVersion;
	}
}

/*
 * Bridges device GPS fixes and compass heading into Unity. _StartGPS stores the Activity and
 * fetches the location and sensor services into static fields, then startLocationListeners
 * registers two listeners. Each listener stores the newest fix or heading and pushes it to the
 * Unity object "GPSLocation" as a string. _StopGPS removes the listeners held in the fields, and
 * getSpeed reads the last stored fix on demand.
 */
package com.lormenia.recoil;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ILLGPSAndroid {
	public static LocationManager myLocationManager;
	private static Activity _mainActivity;
	static LocationListener gpsLocationListener;
	public static Location currentLocation;
	
	static SensorManager mySensorManager;
	static SensorEventListener sensorListener;
	public static float heading;
	public ILLGPSAndroid()
	{

	}
	
	
	/**
	 * Both manager fields must already be set, so this is reached through _StartGPS. A minimum
	 * time of 0 and a minimum distance of 0 ask for every GPS fix, and SENSOR_DELAY_GAME gives
	 * frequent heading updates.
	 */
	public static void startLocationListeners()
	{
		gpsLocationListener = new LocationListener(){
			public void onLocationChanged(Location location) {
				currentLocation = location;
				UnityPlayer.UnitySendMessage("GPSLocation", "UpdateLatitude", String.valueOf(location.getLatitude()));
				UnityPlayer.UnitySendMessage("GPSLocation", "UpdateLongitude", String.valueOf(location.getLongitude()));
				UnityPlayer.UnitySendMessage("GPSLocation", "UpdateAccuracy", String.valueOf(location.getAccuracy()));
			}
			public void onProviderDisabled(String provider){}
			public void onProviderEnabled(String provider){}
			public void onStatusChanged(String provider, int status, Bundle extras){}
		};
		
		sensorListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				
			}

			public void onSensorChanged(SensorEvent event) {
				// For the orientation sensor, values[0] is the azimuth in degrees.
				heading = event.values[0];
				UnityPlayer.UnitySendMessage("GPSLocation", "UpdateHeading", String.valueOf(heading));
			}
		};
		
		myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
		mySensorManager.registerListener(sensorListener,
                mySensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
	}

	static public void _StartGPS(Activity root)
	{
		_mainActivity = root;
		myLocationManager = (LocationManager)_mainActivity.getSystemService(Context.LOCATION_SERVICE);
		mySensorManager = (SensorManager)_mainActivity.getSystemService(Context.SENSOR_SERVICE);
		startLocationListeners();
	
		Log.d("Unity ","_StartGPS: ");
	}
	
	/**
	 * Removes the listeners registered by _StartGPS, so no more fixes or headings reach Unity.
	 */
	static public void _StopGPS()
	{
		myLocationManager.removeUpdates(gpsLocationListener);
		mySensorManager.unregisterListener(sensorListener);
	}
	
	/**
	 * Multiplies the last fix's speed in metres per second by 3.6 to get km/h, so 10 m/s gives
	 * "36.0". Before any fix arrives it returns "Unknown".
	 */
	public static String getSpeed()
	{
		if(currentLocation != null)
		return ""+currentLocation.getSpeed()*3.6;
		else return "Unknown";
	}
	
}

/*
 * Drives ILLGPSAndroid through Robolectric: each test starts it against a freshly built
 * UnityPlayerActivity, plays a GPS fix through the shadow LocationManager and an orientation
 * reading through the shadow SensorManager, then checks the Unity messages the UnityMessages rule
 * caught from System.out; stopping must silence both sources.
 */
package com.lormenia.recoil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ILLGPSAndroidTest {
    @Rule public final UnityMessages unity = new UnityMessages();
    private UnityPlayerActivity activity;

    @Before
    public void start() {
        // The field is static and survives between tests, so it is cleared first; otherwise a fix
        // from an earlier test would break the first getSpeed assertion.
        ILLGPSAndroid.currentLocation = null;
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The shadow SensorManager knows no sensors until one is added, so the orientation sensor
        // goes in before _StartGPS, letting a lookup made while starting find it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        ILLGPSAndroid._StartGPS(activity);
    }

    private void fix(double latitude, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(-0.12);
        l.setAccuracy(5f);
        l.setSpeed(speed);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Runs the main looper's queued work, so the location listener has been called before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void heading(float degrees) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // For the orientation sensor the first value is the azimuth in degrees, which the test
        // expects back in UpdateHeading.
        SensorEvent e = SensorEventBuilder.newBuilder(orientation, new float[]{degrees, 0f, 0f}).build();
        shadowOf(sensors).sendSensorEventToListeners(e);
    }

    @Test
    public void fixAndHeadingReachUnityAndSpeedIsInKmPerHour() {
        assertEquals("Unknown", ILLGPSAndroid.getSpeed());
        fix(51.5, 10f);
        heading(90f);
        assertTrue(unity.lines().containsAll(java.util.Arrays.asList("GPSLocation.UpdateLatitude(51.5)",
                "GPSLocation.UpdateLongitude(-0.12)", "GPSLocation.UpdateAccuracy(5.0)", "GPSLocation.UpdateHeading(90.0)")));
        // The fix carried 10 m/s; 10 × 3.6 gives 36.0 km/h.
        assertEquals("36.0", ILLGPSAndroid.getSpeed());
    }

    @Test
    public void afterStopGpsNoFixOrHeadingReachesUnity() {
        ILLGPSAndroid._StopGPS();
        fix(48.8, 1f);
        heading(180f);
        assertFalse(unity.lines().contains("GPSLocation.UpdateLatitude(48.8)"));
        assertFalse(unity.lines().contains("GPSLocation.UpdateHeading(180.0)"));
    }
}

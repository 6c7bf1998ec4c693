/*
 * Strums the current chord when the device is tilted past a threshold read from the orientation
 * sensor. init finds the sensor, records in shared preferences whether it exists, and registers or
 * unregisters this listener according to the saved setting. A preference listener then follows
 * later changes to that setting. Each reading calls Guitar.INSTANCE.playSelectedChord on a rising
 * crossing of the threshold.
 */
package com.brirobex.Solo;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import java.util.List;

public class ShakeStrum implements SensorEventListener
{
	final static float mThreshold = 90;

	/**
	 * Previous absolute reading, so only a crossing from below the threshold to above it strums.
	 */
	private float mLastValue;

	private SensorManager mSensorManager;
	private Sensor mSensor;
	private Context mContext;
	
	/**
	 * Held in a field because SharedPreferences keeps registered listeners only through weak
	 * references.
	 */
	OnShakeSetting mOnShakeSetting;

	public void init(Context context)
	{
		mContext = context;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		
		// Check to see if we have the orientation sensor
		if(sensors.size() > 0)
		{
			mSensor = sensors.get(0);
			editor.putBoolean("StrumOnAccelerometerAvailable", true);
		}
		else
		{
			mSensor = null;
			editor.putBoolean("StrumOnAccelerometerAvailable", false);
		}
		
		editor.commit();
		
		SettingsActivity.Settings settings = SettingsActivity.Settings.INSTANCE;
		// Applies the current setting at once; later changes arrive through OnShakeSetting.
		setEnabled(settings.mStrumOnAccel);
		
		mOnShakeSetting = new OnShakeSetting();
		sp.registerOnSharedPreferenceChangeListener(mOnShakeSetting);
	}

	@Override
	public void finalize()
	{
		mSensorManager.unregisterListener(this);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		sp.unregisterOnSharedPreferenceChangeListener(mOnShakeSetting);
	}
	
	class OnShakeSetting implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
		{
			if(key.equals("StrumOnAccelerometer"))
			{
				setEnabled(sharedPreferences.getBoolean("StrumOnAccelerometer", false));
			}
		}
	}

	public void setEnabled(boolean bEnabled)
	{
		// Does nothing before init or when no orientation sensor exists.
		if(mSensor != null && mSensorManager != null)
			if(bEnabled)
				mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
			else
				mSensorManager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		synchronized(this)
		{
			float x = Math.abs(event.values[1]);
			// Example: readings 85 then 95 strum once, and a following 100 does not, because the
			// last value 95 is not below 90. The reading must drop below 90 to re-arm; a last
			// value of exactly 90 does not re-arm.
			if(x > mThreshold && mLastValue < mThreshold)
				com.brirobex.Solo.Guitar.INSTANCE.playSelectedChord();
			mLastValue = x;
		}
	}
	
	/**
	 * Shared instance; init must be called on it before it reacts to the sensor.
	 */
	public static ShakeStrum INSTANCE = new ShakeStrum();
}

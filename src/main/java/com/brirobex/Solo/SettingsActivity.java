/*
 * Holds the guitar's settings as public mutable fields on one shared instance, which the guitar
 * and the strum sensor read directly.
 */
package com.brirobex.Solo;

/**
 * The guitar's settings. Only the values that the guitar and the strum sensor read are here.
 */
public class SettingsActivity
{
	public static class Settings
	{
		/**
		 * One shared instance: changes made to it persist until they are reset.
		 */
		public static final Settings INSTANCE = new Settings();

		/**
		 * Volume of each string, from 0 to 1.
		 */
		public float mGuitarVolume = 1.0f;

		/**
		 * Whether a string a chord disables stays silent when it is played on its own.
		 */
		public boolean mMuteStrings = true;

		/**
		 * Whether tilting the device strums the selected chord.
		 */
		public boolean mStrumOnAccel = false;
	}
}

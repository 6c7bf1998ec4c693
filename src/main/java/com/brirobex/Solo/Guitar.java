/*
 * Plays guitar-string samples through an Android SoundPool, one sample per string and fret for
 * each of four guitar types. The singleton builds a map from keys such as "t7" to raw resources,
 * and MySoundPool loads those resources on demand and caches the sound ids per key. A chord is a
 * string of at least six characters, each a fret digit or 'x', read from the sixth string at index
 * 0 to the first at index 5. loadChord gives each GuitarString the sound id for its fret, and
 * playString or playChord then plays them. initialise must run first, because it creates the pool
 * and the context the pool loads from.
 */
package com.brirobex.Solo;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class Guitar
{
	public boolean mReady = false;

	private String mCurrentChord;

	public static final int NO_STRINGS = 6;
	public static final int NO_FRETS = 4;
	/**
	 * Each type char becomes the first character of every resource key, so it must match the
	 * prefixes the constructor puts into mResourceIds.
	 */
	public static final char TYPE_ACOUSTIC_TAYLOR = 't';
	public static final char TYPE_CLASSIC_NYLON = 'c';
	public static final char TYPE_ELECTRIC_FENDER = 'f';
	public static final char TYPE_ELECTRIC_GUILD = 'v';

	public char mGuitarType = TYPE_ACOUSTIC_TAYLOR;
	
	private Context mContext;

	/**
	 * Its two methods are synchronized because playChord drives the strings from its own thread.
	 */
	public class GuitarString
	{
		/**
		 * Stream id returned by the last SoundPool.play, used to stop that sound before the next
		 * one starts; 0 means nothing has played yet.
		 */
		private int mLastPlayed;
		/**
		 * Sound id in the pool to play next; 0 means no sample is loaded for this string, and play
		 * then does nothing.
		 */
		private int mNextStreamToPlay;
		public boolean mDisabled;
		public boolean mMuted;
		
		public synchronized void initialise(int streamToPlay)
		{
			mNextStreamToPlay = streamToPlay;
		}

		public synchronized void play()
		{
			try 
			{
				// We don't want a cacophony of the same sound stacking over and over
				if(mLastPlayed != 0)
				{
					// So stop any of the same sound that might be currently playing
					mSoundPool.stop(mLastPlayed);
				}
				
				if(mNextStreamToPlay != 0)
				{
					SettingsActivity.Settings settings = SettingsActivity.Settings.INSTANCE;
					float volume = settings.mGuitarVolume;
					// Plays at the settings volume on both channels with priority 0, no loop and
					// normal rate; the returned stream id is kept so the next call can stop it.
					mLastPlayed = mSoundPool.play(mNextStreamToPlay, volume, volume, 0, 0, 1);
				}
			}
			catch (Exception e) 
			{
				Log.e("Bang", "Error playing track");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Indexed like the chord string: index 0 is the sixth string and index 5 the first. Entries
	 * stay null until loadChord creates them.
	 */
	private final GuitarString[] mGuitarStrings = new GuitarString[NO_STRINGS];
	private MySoundPool mSoundPool;

	/**
	 * Maps a key made of a guitar type char and a number from 0 to 28 to its raw resource id.
	 */
	private HashMap<String, Integer> mResourceIds = new HashMap<String, Integer>();

	/**
	 * Caches, per key, the sound id it loaded, so each sample is loaded at most once per pool.
	 */
	class MySoundPool extends SoundPool
	{
		/**
		 * At most 25 sounds play at once on the music stream.
		 */
		private final static int MAX_STREAMS = 25;
		private HashMap<String, Integer> mChordComponents;
		private Context mContext;

		public MySoundPool(Context context)
		{
			super(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
			mContext = context;
			mChordComponents = new HashMap<String, Integer>();
		}

		/**
		 * Preloads every sample a list of chords can need, so later loadChord calls find them
		 * cached. Each entry needs at least six characters, and each non-'x' character must be a
		 * digit, or charAt or parseInt throws.
		 */
		public void fillFromLayout(ArrayList<String> layout)
		{
			HashMap<String, Integer> components = mChordComponents;

			int numChords = layout.size();

			for(int i = 0; i < numChords ; i++)
			{
				String chord = layout.get(i);

				for(int string = 0; string < NO_STRINGS; string++)
				{
					char fretChar = chord.charAt(string);
					if(fretChar!='x' && fretChar!='X')
					{
						int fret = Integer.parseInt("" + fretChar);
						// Converts the array index to the one-based string number
						// getIdFromStringAndFret expects, e.g. index 0 becomes string 6.
						int oneIndexBasedString = NO_STRINGS - string;
						String id = getIdFromStringAndFret(oneIndexBasedString, fret);
						// Keys with no resource are stored as 0, so they are not looked up again.
						if(components.get(id) == null)
							components.put(id, this.loadResource(id));
					}
				}
			}
		}

		/**
		 * Returns the cached sound id for a key, loading the raw resource into this pool the first
		 * time; returns 0 when mResourceIds has no entry for the key.
		 */
		public int loadResource(String id)
		{
			Integer stream = mChordComponents.get(id);
			if(stream == null)
			{
				Integer rid = mResourceIds.get(id);
				if(rid != null)
				{
					// load returns the sound id at once while SoundPool decodes the resource in
					// the background.
					stream = load(mContext, rid, 0);
					mChordComponents.put(id, stream);
				}
			}
			return (stream==null)?0:stream;
		}

		@Override
		protected void finalize() 
		{
			// Frees the pool's native resources if it is collected without an explicit release.
			this.release();
		}

	}

	/**
	 * Private, so INSTANCE is the only Guitar; the table holds keys 0 to 28 for each of the four
	 * type prefixes.
	 */
	private Guitar()
	{
		mResourceIds.put("c0", R.raw.c0);
		mResourceIds.put("c7", R.raw.c7);
		mResourceIds.put("c14", R.raw.c14);
		mResourceIds.put("c21", R.raw.c21);
		mResourceIds.put("c28", R.raw.c28);
		mResourceIds.put("c1", R.raw.c1);
		mResourceIds.put("c8", R.raw.c8);
		mResourceIds.put("c15", R.raw.c15);
		mResourceIds.put("c22", R.raw.c22);
		mResourceIds.put("c2", R.raw.c2);
		mResourceIds.put("c9", R.raw.c9);
		mResourceIds.put("c16", R.raw.c16);
		mResourceIds.put("c23", R.raw.c23);
		mResourceIds.put("c3", R.raw.c3);
		mResourceIds.put("c10", R.raw.c10);
		mResourceIds.put("c17", R.raw.c17);
		mResourceIds.put("c24", R.raw.c24);
		mResourceIds.put("c4", R.raw.c4);
		mResourceIds.put("c11", R.raw.c11);
		mResourceIds.put("c18", R.raw.c18);
		mResourceIds.put("c25", R.raw.c25);
		mResourceIds.put("c5", R.raw.c5);
		mResourceIds.put("c12", R.raw.c12);
		mResourceIds.put("c19", R.raw.c19);
		mResourceIds.put("c26", R.raw.c26);
		mResourceIds.put("c6", R.raw.c6);
		mResourceIds.put("c13", R.raw.c13);
		mResourceIds.put("c20", R.raw.c20);
		mResourceIds.put("c27", R.raw.c27);
		mResourceIds.put("t0", R.raw.t0);
		mResourceIds.put("t7", R.raw.t7);
		mResourceIds.put("t14", R.raw.t14);
		mResourceIds.put("t21", R.raw.t21);
		mResourceIds.put("t28", R.raw.t28);
		mResourceIds.put("t1", R.raw.t1);
		mResourceIds.put("t8", R.raw.t8);
		mResourceIds.put("t15", R.raw.t15);
		mResourceIds.put("t22", R.raw.t22);
		mResourceIds.put("t2", R.raw.t2);
		mResourceIds.put("t9", R.raw.t9);
		mResourceIds.put("t16", R.raw.t16);
		mResourceIds.put("t23", R.raw.t23);
		mResourceIds.put("t3", R.raw.t3);
		mResourceIds.put("t10", R.raw.t10);
		mResourceIds.put("t17", R.raw.t17);
		mResourceIds.put("t24", R.raw.t24);
		mResourceIds.put("t4", R.raw.t4);
		mResourceIds.put("t11", R.raw.t11);
		mResourceIds.put("t18", R.raw.t18);
		mResourceIds.put("t25", R.raw.t25);
		mResourceIds.put("t5", R.raw.t5);
		mResourceIds.put("t12", R.raw.t12);
		mResourceIds.put("t19", R.raw.t19);
		mResourceIds.put("t26", R.raw.t26);
		mResourceIds.put("t6", R.raw.t6);
		mResourceIds.put("t13", R.raw.t13);
		mResourceIds.put("t20", R.raw.t20);
		mResourceIds.put("t27", R.raw.t27);
		mResourceIds.put("f0", R.raw.f0);
		mResourceIds.put("f7", R.raw.f7);
		mResourceIds.put("f14", R.raw.f14);
		mResourceIds.put("f21", R.raw.f21);
		mResourceIds.put("f28", R.raw.f28);
		mResourceIds.put("f1", R.raw.f1);
		mResourceIds.put("f8", R.raw.f8);
		mResourceIds.put("f15", R.raw.f15);
		mResourceIds.put("f22", R.raw.f22);
		mResourceIds.put("f2", R.raw.f2);
		mResourceIds.put("f9", R.raw.f9);
		mResourceIds.put("f16", R.raw.f16);
		mResourceIds.put("f23", R.raw.f23);
		mResourceIds.put("f3", R.raw.f3);
		mResourceIds.put("f10", R.raw.f10);
		mResourceIds.put("f17", R.raw.f17);
		mResourceIds.put("f24", R.raw.f24);
		mResourceIds.put("f4", R.raw.f4);
		mResourceIds.put("f11", R.raw.f11);
		mResourceIds.put("f18", R.raw.f18);
		mResourceIds.put("f25", R.raw.f25);
		mResourceIds.put("f5", R.raw.f5);
		mResourceIds.put("f12", R.raw.f12);
		mResourceIds.put("f19", R.raw.f19);
		mResourceIds.put("f26", R.raw.f26);
		mResourceIds.put("f6", R.raw.f6);
		mResourceIds.put("f13", R.raw.f13);
		mResourceIds.put("f20", R.raw.f20);
		mResourceIds.put("f27", R.raw.f27);
		mResourceIds.put("v0", R.raw.v0);
		mResourceIds.put("v7", R.raw.v7);
		mResourceIds.put("v14", R.raw.v14);
		mResourceIds.put("v21", R.raw.v21);
		mResourceIds.put("v28", R.raw.v28);
		mResourceIds.put("v1", R.raw.v1);
		mResourceIds.put("v8", R.raw.v8);
		mResourceIds.put("v15", R.raw.v15);
		mResourceIds.put("v22", R.raw.v22);
		mResourceIds.put("v2", R.raw.v2);
		mResourceIds.put("v9", R.raw.v9);
		mResourceIds.put("v16", R.raw.v16);
		mResourceIds.put("v23", R.raw.v23);
		mResourceIds.put("v3", R.raw.v3);
		mResourceIds.put("v10", R.raw.v10);
		mResourceIds.put("v17", R.raw.v17);
		mResourceIds.put("v24", R.raw.v24);
		mResourceIds.put("v4", R.raw.v4);
		mResourceIds.put("v11", R.raw.v11);
		mResourceIds.put("v18", R.raw.v18);
		mResourceIds.put("v25", R.raw.v25);
		mResourceIds.put("v5", R.raw.v5);
		mResourceIds.put("v12", R.raw.v12);
		mResourceIds.put("v19", R.raw.v19);
		mResourceIds.put("v26", R.raw.v26);
		mResourceIds.put("v6", R.raw.v6);
		mResourceIds.put("v13", R.raw.v13);
		mResourceIds.put("v20", R.raw.v20);
		mResourceIds.put("v27", R.raw.v27);
	}

	String getIdFromStringAndFret(int string, int fret)
	{
		// Each string adds 5 per step away from the sixth string, minus 1 for strings 1 and 2.
		// Example: string 5, fret 2 gives 2 - 0 + 5 = 7, so "t7" on the default type; string 1,
		// fret 4 gives 4 - 1 + 25 = 28, the highest key. String 3, fret 4 and string 2, fret 0
		// both give 19. A fret of 5 or more on string 1 gives a key above 28, which has no
		// resource and loads as 0.
		int id = fret - ((string < 3)?1:0) + 5*(NO_STRINGS - string);
		return mGuitarType + "" + id;
	}

	public void initialise(Context context) 
	{
		// The application context is kept, so the singleton holds no reference to the caller's
		// context.
		mContext = context.getApplicationContext();

		mSoundPool = new MySoundPool(mContext);
	}

	/**
	 * Replacing the pool invalidates every sound id the strings hold, so the strings are reloaded
	 * from the new pool afterwards.
	 */
	public void loadComponentsFromLayout(ArrayList<String> layout)
	{
		if(mSoundPool != null)
		{
			mSoundPool.release();
			mSoundPool = null;
		}

		mSoundPool = new MySoundPool(mContext);
		mSoundPool.fillFromLayout(layout);
		// Reinitialises all six strings with ids from the new pool; without this they would keep
		// ids from the released pool.
		this.loadChord("000000");
	}

	/**
	 * Points each string at the sample for its fret and records chord for playSelectedChord. Needs
	 * a pool, so initialise or loadComponentsFromLayout must have run.
	 */
	public void loadChord(String chord)
	{
		mCurrentChord = chord;

		GuitarString[] strings = mGuitarStrings;

		for(int i = 0; i < NO_STRINGS ; i++)
		{
			GuitarString string = strings[i];
			if(string == null)
			{
				string = new GuitarString();
				strings[i] = string;
			}

			int oneIndexedString = NO_STRINGS - i;
			String id;
			// We will mute the string only if we are disabling it
			boolean mute = false;
			// Example: "x32010" disables index 0 (string 6) and sets index 1 (string 5) to fret 3,
			// which is 3 + 5 = 8, key "t8" on the default type.
			char fretChar = chord.charAt(i);
			if(fretChar == 'x' || fretChar == 'X')
			{
				// A disabled string always loads its open-string sample
				id = getIdFromStringAndFret(oneIndexedString, 0);
				mute = true;
			}
			else
			{
				String fret = fretChar + "";
				id = getIdFromStringAndFret(oneIndexedString, Integer.parseInt(fret));
			}
			// Looks up or loads the sample, so a fret that fillFromLayout did not preload is
			// loaded here.
			string.initialise(mSoundPool.loadResource(id));
			// playChord skips disabled strings, while playString still plays them unless they are
			// also muted.
			string.mDisabled = mute;
			
			// A disabled string is muted only if the setting to mute strings is on
			string.mMuted = mute?SettingsActivity.Settings.INSTANCE.mMuteStrings:mute;
		}
	}

	/**
	 * Plays one string on the calling thread; absent, muted or too-high indexes are ignored, and a
	 * negative index throws inside the try and is only printed.
	 */
	public void playString(final int index)
	{
		try
		{
			GuitarString[] strings = mGuitarStrings;
			// If the string is muted or is out of range, stop here
			if(index >= strings.length || strings[index] == null || strings[index].mMuted)
				return;
			strings[index].play();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	// Is the string muted or not present
	public boolean isMuted(int index)
	{
		// Unlike playString, an index of 6 or more throws here.
		GuitarString string = mGuitarStrings[index];
		return string!=null?string.mMuted:true;
	}

	public void playChord(final String chord)
	{
		(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Each call runs on a new thread, so the 35 ms sleeps between strings do not
					// block the caller. If chord is null, as when playSelectedChord runs before
					// any chord is loaded, the exception is caught and printed below.
					loadChord(chord);
					GuitarString[] strings = mGuitarStrings;
					for(int i = 0; i < NO_STRINGS ; i++)
					{
						// Every entry is non-null here because loadChord above fills all six.
						if(strings[i].mDisabled)
							continue;
						playString(i);
						// Sleep for 35 ms
						Thread.sleep(35);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		})).start();
	}

	/**
	 * Replays the chord last passed to loadChord, including the one loadComponentsFromLayout
	 * loads.
	 */
	public void playSelectedChord()
	{
		playChord(mCurrentChord);
	}
	
	public static final Guitar INSTANCE = new Guitar();
}

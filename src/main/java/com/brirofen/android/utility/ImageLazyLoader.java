/*
 * Loads images into ImageViews, first from app-private files and then, when the cached copy is
 * missing or more than a day old, from the network. setBitmapQueued queues a PreloadJob. Its
 * thread waits until no PreloadTask is running, then runs one that decodes the cached file, scaled
 * to the requested width. On the main thread the task shows the result and queues a DownloadJob. A
 * DownloadJob likewise runs a DownloadTask, which sends a conditional GET, stores a 200 body over
 * the cached file, records modification and download times in a sidecar .info file, and shows the
 * new bitmap. The queues, current tasks and canceled flag are static and shared by all callers.
 */
package com.brirofen.android.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.brirofen.android.com.HttpGetRequest;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class ImageLazyLoader {	
	private static final long maxAge = 60 * 60 * 24 * 1000;  // 1 day in milliseconds 
	/**
	 * The current task of each kind, replaced by getPreloadTask and getDownloadTask once it stops
	 * running.
	 */
	private static PreloadTask preloadTask;
	private static DownloadTask downloadTask;
	private static boolean canceled = false;

	/**
	 * Used under the class lock in queuePreload, queueDownload and the jobs' run methods.
	 */
	private static LinkedList<PreloadJob> preloadQueue = new LinkedList<ImageLazyLoader.PreloadJob>();	
	private static LinkedList<DownloadJob> downloadQueue = new LinkedList<ImageLazyLoader.DownloadJob>();	
    private static ArrayList<String> urlList = new ArrayList<String>(); //list of all urls waiting to download          
	/**
	 * Only letters, digits, '_' and '-' directly before a lowercase ".jpg" at the very end of the
	 * url can match.
	 */
	static Pattern namePattern = Pattern.compile("([[a-z][A-Z][0-9][_-]]+)\\.jpg$");
	static Pattern imageNamePattern = Pattern.compile("([[a-z][A-Z][0-9][_-]]+\\.jpg)$");
	
	static class ImageJob {
		Context context;
		ImageView view;
		String url;
		int width;
		String name;
		String imageName;
		String infoName;
		
		public ImageJob(Context context, ImageView view, String url, int width) {
			this.context = context;
			this.view = view;
			this.url = url;
			this.width = width;
			
			//extract filenames from url
            Matcher matcher = namePattern.matcher(url);
            if (matcher.find()) {
            	// group() is the whole match, so name keeps the ".jpg" suffix just like imageName:
            	// a url ending in "/cat_1.jpg" gives "cat_1.jpg" for both.
            	this.name = matcher.group();
            } else {
            	// On no match name stays null, so infoName becomes "null.info"; imageName is
            	// likewise left null below.
            	Log.e(this.getClass().getName(), "nameMatcher error");
            }

            matcher = imageNamePattern.matcher(url);
            if (matcher.find()) {
            	this.imageName = matcher.group();
            } else {
            	Log.e(this.getClass().getName(), "imageNameMatcher error");
            }
            // For example, "cat_1.jpg.info". This file holds the two time lines that downloadImage
            // reads and writes.
            this.infoName = this.name + ".info";
		}
		
		/**
		 * Reruns both regexes on the url, for example when PreloadTask turns a finished job into a
		 * DownloadJob.
		 */
		public ImageJob(ImageJob job) {
			this(job.context, job.view, job.url, job.width);
		}
	}
	
	private static class PreloadJob extends ImageJob implements Runnable {

		public PreloadJob(Context context, ImageView view, String url, int width) {
			super(context, view, url, width);
		}

		@Override
		public void run() {
			// Polls every 10 ms until the current task finishes, so only one preload runs at a
			// time. One job at a time waits and executes, so no two jobs take the same task. The
			// job then starts the next queued job on a fresh thread.
			synchronized (PreloadJob.class) {
				while (getPreloadTask().isRunning()) {
					try {
						synchronized (this) {
							this.wait(10);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// An array, since a lone Runnable argument would pick the static AsyncTask.execute(Runnable).
				getPreloadTask().execute(new ImageJob[] { this });
			}
			PreloadJob nextJob;
			// Under the lock of queuePreload, which may take the same job meanwhile.
			synchronized (ImageLazyLoader.class) {
				nextJob = preloadQueue.poll();
			}
			if (nextJob != null) {
				new Thread(nextJob).start();
			}
		}
		
	}
	
	/**
	 * Serializes downloads the way PreloadJob serializes preloads, on its own lock, so a preload
	 * and a download can run at the same time.
	 */
	private static class DownloadJob extends ImageJob implements Runnable {
		
		public DownloadJob(Context context, ImageView view, String url,
				int width) {
			super(context, view, url, width);
		}
		
		public DownloadJob(ImageJob job) {
			super(job);
		}

		@Override
		public void run() {
			synchronized (DownloadJob.class) {
				while (getDownloadTask().isRunning()) {
					try {
						synchronized (this) {
							this.wait(10);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				getDownloadTask().execute(new DownloadJob[] { this });
			}
			DownloadJob nextJob;
			// Same lock as queueDownload, which adds to this queue.
			synchronized (ImageLazyLoader.class) {
				nextJob = downloadQueue.poll();
			}
			if (nextJob != null) {
				new Thread(nextJob).start();
			}
		}
		
	}
	
	/**
	 * Clears canceled so that an earlier cancel() no longer suppresses downloads, then queues the
	 * preload.
	 */
	public static void setBitmapQueued(Context context, ImageView imageView, String url, int width) {
		canceled = false;
		queuePreload(new PreloadJob(context, imageView, url, width));	// Queue preload
	}
		
	/**
	 * Runs a PreloadTask at once, outside the queue and getPreloadTask, so it may overlap queued
	 * preloads. Its plain ImageJob leads to a download only when no cached bitmap was found.
	 */
	protected static void setBitmap(Context context, ImageView imageView, String url, int width) {
		preloadImage(context, imageView, url, width);
	}
	
	private static synchronized void queuePreload(PreloadJob job) {
		preloadQueue.add(job);
		// A thread starts only when the queue was empty before this add, and the job is taken out
		// before it runs. Otherwise the job waits until a finishing job polls it.
		if (preloadQueue.size() == 1)  {
			new Thread(preloadQueue.remove()).start();
		}
	}
		
	private static synchronized void queueDownload(DownloadJob downloadJob) {
		// urlList is checked, not downloadQueue, so a url whose download is already running is
		// also refused until removeFromWaitList drops it.
		if(urlList.contains(downloadJob.url)) {
			Log.d(ImageLazyLoader.class.getName(), "Download url already in download queue");
			return;
		}
		urlList.add(downloadJob.url);
		downloadQueue.add(downloadJob);
		if (downloadQueue.size() == 1)  {		
			new Thread(downloadQueue.remove()).start();
		}
	}
		
	/**
	 * Changes the list under the lock that queueDownload holds.
	 */
	private static synchronized void removeFromWaitList(String url) {
		urlList.remove(url);
	}
		
	/**
	 * An AsyncTask instance can execute only once, so a stopped task is replaced. While one runs,
	 * the same instance is returned, and that is what PreloadJob.run polls.
	 */
	private static PreloadTask getPreloadTask() {
		if (preloadTask == null || !preloadTask.isRunning()) {
			preloadTask = new PreloadTask();
		}
		return preloadTask;
	}
	
	private static DownloadTask getDownloadTask() {
		if (downloadTask == null || !downloadTask.isRunning()) {
			downloadTask = new DownloadTask();
		}
		return downloadTask;
	}
	
	private static void preloadImage(Context context, ImageView view, String url, int width) {
		PreloadTask task = new PreloadTask();
		task.execute(new ImageJob(context, view, url, width));
	}
	
	/**
	 * Returns null when there is no cached file or when decoding fails or runs out of memory. A
	 * null result makes PreloadTask.onPostExecute queue a download even for a plain ImageJob.
	 */
	private static Bitmap preloadImage(ImageJob job) {
		String imageName = job.imageName;		
		
		//Requested width of the image
		int width = job.width;		
				
		//Attempt to load image from internal storage
		FileInputStream input = null;
        Bitmap preload = null;
		try {
			input = job.context.openFileInput(imageName);
            // A width of zero or less decodes at full size.
            if (width > 0) {
	            // Check image size
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            // This pass reads only the header: it returns no bitmap but fills outWidth.
	            options.inJustDecodeBounds = true;
	            preload = BitmapFactory.decodeStream(input, null, options);	     
	            int sourceWidth = options.outWidth;	    
	            
	            // Scale image
	            input.close();
	            Log.d(ImageLazyLoader.class.getName(), "Preload sampling=" + options.inSampleSize + " source=" + options.outWidth + " requested=" + width);
	            BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
	            // For example, a 1200-pixel file for width 400 gives 1200/400 = 3. A file narrower
	            // than half the width rounds to 0, which BitmapFactory treats as no scaling.
	            scaledOptions.inSampleSize = calculateSampleSize(sourceWidth, job.width);
	            input = job.context.openFileInput(imageName);
	            preload = BitmapFactory.decodeStream(input, null, scaledOptions);		            
            } else {
            	preload = BitmapFactory.decodeStream(input);
            }
		} catch (FileNotFoundException e) {
			Log.d(ImageLazyLoader.class.getName(), "Preload image message=" + e.getMessage());
			String infoName = job.infoName;	    			
			// Otherwise a recent downloadedTime would make downloadImage skip the network as not
			// expired. Without the info file both times start at 0, so the next download fetches
			// the image.
			job.context.deleteFile(infoName); // Remove the corresponding info file as well
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			
		} finally {				
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}    			
		}	
		return preload;
	}
	
	/**
	 * Runs on the DownloadTask's background thread. Returns a bitmap only after a 200 whose body
	 * was written, and null when the cache is still fresh, on any other status, or on failure.
	 * Each return first removes the url from urlList so that it can be queued again.
	 */
	private static Bitmap downloadImage(HttpGetRequest request, DownloadJob job) {
		String infoName = job.infoName;
		String imageName = job.imageName;
		
		// Date format of the HTTP date headers
		SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		String ifDate = dateFormat.format(new Date(0));
		long lastModTime = 0, downloadedTime = 0;
				
		// Read info file
		FileInputStream input = null;
		try {
			input = job.context.openFileInput(infoName);
			 
			InputStreamReader inputStreamReader = new InputStreamReader(input);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			// Two lines of milliseconds since the epoch, lastModTime then downloadedTime, as
			// written further below. When the file is missing both stay 0.
			lastModTime = Long.valueOf(bufferedReader.readLine());
			downloadedTime = Long.valueOf(bufferedReader.readLine());
		
		} catch (FileNotFoundException e) {
			Log.d(ImageLazyLoader.class.getName(), "Download info message=" + e.getMessage());
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} finally {				
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}    			
		}	
		
		// Log current if modified since value
		Date modDate = new Date(lastModTime);
		ifDate = dateFormat.format(modDate);
		Date downloadedDate = new Date(downloadedTime);
		Log.d(ImageLazyLoader.class.getName(), "If-Modified-Since: " + ifDate + " downloaded=" + dateFormat.format(downloadedDate));
		
        Bitmap preload = null;
		int statusCode = -1;
        
        //Check if cached image has expired and should be updated
        boolean hasExpired = (new Date().getTime() - downloadedTime) >= maxAge;

        if (!hasExpired) { // Cancel download if it hasn't expired
            removeFromWaitList(job.url);
            return null;
        }
		
		// Network request	        
		Log.d(ImageLazyLoader.class.getName(), "Status: Requesting...");			
        // Conditional request: the server may answer 304 instead of sending the body.
        request.addHeader("If-Modified-Since", ifDate);
		request.execute(job.context);
		statusCode = request.getStatusCode();
        
		// Write file
		FileOutputStream output = null;
		// Any other status, such as 304, keeps the existing file. downloadedTime is only refreshed
		// when a 200 response carries Last-Modified and its image was written whole.
		if (statusCode == 200) {
		    try {
		    	// Opens the cached image's own file, so the new body replaces the old one in
		    	// place.
		    	output = job.context.openFileOutput(imageName, Context.MODE_PRIVATE);	    

		    	// Write the HTTP entity to a file
		    	request.getResponse().getEntity().writeTo(output);
		    } catch (FileNotFoundException e) {
		    	e.printStackTrace();	    
		    	statusCode = -1;
		    	
		    } catch (IOException e) {
		    	e.printStackTrace();	    
		    	// A partial image is neither marked fresh nor decoded.
		    	statusCode = -1;
		    	
		    }
		    finally {
		    	if (output != null) {
		    		try {
		    			output.close();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    }
		    
			// Get last modified date
			Header hLastMod = request.getResponse().getFirstHeader("Last-Modified");
			if (hLastMod != null && statusCode == 200) {
				try {
					// On a ParseException lastModTime keeps the value read from the info file,
					// while downloadedTime is still refreshed.
					lastModTime = dateFormat.parse(hLastMod.getValue()).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				modDate = new Date(lastModTime);
				downloadedTime = new Date().getTime();
				Log.d(ImageLazyLoader.class.getName(), "New file. Last Modified: " + dateFormat.format(modDate));			
			}        	
		} else {
			Log.d(ImageLazyLoader.class.getName(), "Status: Not modified");
		}

		// Write the info file
	    try {
        	// Reached on every path past the expiry check, so a non-200 answer rewrites the times
        	// read at the start unchanged.
        	output = job.context.openFileOutput(infoName, Context.MODE_PRIVATE);
        	output.write((String.valueOf(lastModTime) + "\n").getBytes());
        	output.write((String.valueOf(downloadedTime) + "\n").getBytes());
        	
        } catch (FileNotFoundException e) {
			Log.d(ImageLazyLoader.class.getName(), "Download info output message=" + e.getMessage());
			
        } catch (IOException e) {
			e.printStackTrace();
        } finally {
			if (output != null)
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        }	
	    
		// Attempt to load image from file
	    // Need to scale image if larger than the size in job
		int width = job.width;
		// A statusCode set to -1 by a failed write skips decoding, and null is returned.
		if (statusCode == 200) {
			try {
				input = job.context.openFileInput(imageName);

	            if (width > 0) {
		            // Check image size
		            BitmapFactory.Options options = new BitmapFactory.Options();
		            options.inJustDecodeBounds = true;
		            preload = BitmapFactory.decodeStream(input, null, options);	     
		            int sourceWidth = options.outWidth;
		            
		            // Scale image
		            input.close();
		            Log.d(ImageLazyLoader.class.getName(), "Downloaded sampling=" + options.inSampleSize + " source=" + options.outWidth + " requested=" + width);
		            BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
		            scaledOptions.inSampleSize = calculateSampleSize(sourceWidth, job.width);
		            input = job.context.openFileInput(imageName);
		            preload = BitmapFactory.decodeStream(input, null, scaledOptions);		            
	            } else {
	            	preload = BitmapFactory.decodeStream(input);
	            }
	            
			} catch (OutOfMemoryError e) {
				Log.e(ImageLazyLoader.class.getName(), "Out of memory message=" + e.getMessage());
				
			} catch (FileNotFoundException e) {
				Log.d(ImageLazyLoader.class.getName(), "Download image message=" + e.getMessage());
				// A missing file right after the write stops all loading: both queues are cleared
				// and the current tasks are cancelled.
				cancel();
				removeFromWaitList(job.url);
				return preload;
				
			} catch (IOException e) {
				e.printStackTrace();
			
			} finally {				
				if (input != null)
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}    			
			}				
		}
		
		removeFromWaitList(job.url);
		return preload;
	}
		
	/**
	 * Keeps its job in a field so that onPostExecute, on the main thread, can show the bitmap and
	 * decide whether a download follows.
	 */
	static class PreloadTask extends AsyncTask<ImageJob, Object, Bitmap> {
		ImageJob job;
		boolean running = false;
		
		/**
		 * Runs within execute, on the caller's thread, so the task counts as running before the
		 * caller lets the next job look at it.
		 */
		@Override
		protected void onPreExecute() {
			running = true;
		}

		@Override
		protected Bitmap doInBackground(ImageJob... params) {
			job = params[0];

			return preloadImage(job);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			running = false;
			if (result != null && job.view != null)
				job.view.setImageBitmap(result);
			// Checked only after the bitmap is shown, so while canceled is set a cached image
			// still appears but no download is queued.
			if (canceled) return;
			
			DownloadJob downloadJob = new DownloadJob(job);
			// Queued jobs are PreloadJob instances and always go on to queueDownload. A plain
			// ImageJob from setBitmap does so only when no cached bitmap was found, and
			// queueDownload still drops a url already waiting.
			if (job.getClass() == PreloadJob.class || result == null) {
				queueDownload(downloadJob);			
			}
		}

		/**
		 * A cancelled task gets this instead of onPostExecute, and ends all the same.
		 */
		@Override
		protected void onCancelled() {
			running = false;
		}
		
		public boolean isRunning() {
			return running;
		}
	}
	
	static class DownloadTask extends AsyncTask<DownloadJob, Object, Bitmap> {
		DownloadJob job;
		/**
		 * Kept in a field so that onCancelled can abort it.
		 */
		HttpGetRequest request;
		boolean running = false;

		@Override
		protected void onPreExecute() {
			running = true;
		}

		@Override
		protected Bitmap doInBackground(DownloadJob... params) {
			job = params[0];

			request = new HttpGetRequest(job.url);
			return downloadImage(request, job);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null && job.view != null) {
				job.view.setImageBitmap(result);
			}

			// Cleared after the view is updated. A DownloadJob thread polling isRunning then gets
			// a new task from getDownloadTask.
			running = false;
		}
	
	    @Override 
	    protected void onCancelled() {
	    	if (request != null) {
	    		request.abort();
	    	}
	    	running = false;
	    }

		public boolean isRunning() {
			return running;
		}
	}
		
	/**
	 * cancel(false) lets a running doInBackground finish. AsyncTask then calls onCancelled instead
	 * of onPostExecute, which ends the task's running state.
	 */
	protected static void cancel() {
		// canceled stays true until the next setBitmapQueued, so preloads that finish meanwhile,
		// including those started through setBitmap, show their cached image but queue no
		// download.
		canceled = true;
		// Jobs already taken from the queues and waiting in their run loops are not removed, and
		// they execute once the current task ends.
		preloadQueue.clear();
		if (preloadTask != null) {
			preloadTask.cancel(false);
		}
		downloadQueue.clear();
		if (downloadTask != null) {
			downloadTask.cancel(false);
		}
	}
	
	/**
	 * Callers pass the source width first. Needs a nonzero viewWidth, and both callers use it only
	 * when width > 0.
	 */
	protected static int calculateSampleSize(int targetWidth, int viewWidth) {
		return Math.round((float) targetWidth / viewWidth);
	}
	
	/**
	 * Keeps the aspect ratio: 800×600 at width 400 gives 400 / 800 × 600 = 300. oldWidth must be
	 * nonzero.
	 */
	public static int calculateHeight(int oldWidth, int oldHeight, int newWidth) {
		return Math.round((float) newWidth / oldWidth * oldHeight);
	}
	
	/**
	 * Reads the queue sizes without the class lock. A job already taken from its queue, even one
	 * whose task is running, is not counted.
	 */
	public static boolean isProcessing() {
		return (preloadQueue.size() > 0 || downloadQueue.size() > 0);
	}
}

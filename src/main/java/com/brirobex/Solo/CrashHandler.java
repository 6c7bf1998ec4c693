/*
 * Saves an uncaught exception's stack trace, with firmware and device model, to a private file,
 * then passes the exception to whichever default handler was in place before. The next install
 * reads and deletes that file, keeps its text in mCrashDump and asks the activity to show dialog
 * DIALOG_CRASHDUMP. The host activity must build that dialog with createCrashDumpDialog, whose
 * positive button opens an email chooser holding the report. Every method that touches files or
 * dialogs uses the activity saved by install.
 */
package com.brirobex.Solo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

class CrashHandler implements Thread.UncaughtExceptionHandler { 
	
	/**
	 * Dialog id handed to showDialog; the host activity's onCreateDialog must answer it with
	 * createCrashDumpDialog.
	 */
	public static final int DIALOG_CRASHDUMP = 1234567890;
  
    /**
     * Handler that was the default when first installed; null before install and after uninstall.
     */
    private Thread.UncaughtExceptionHandler mDefaultUEH; 
    private Activity mAct;
    private String mCrashDump;

  public CrashHandler() { 
     
  } 

  /**
   * Calling install again only swaps the activity: the first saved handler is kept, so this
   * handler never chains to itself.
   */
  public void install(Activity act) {
	  //Save a reference to the current activity so we can use it 
	  //For launching messages etc  
	   mAct = act;
 
    // Keep the previous default handler so it can be restored
    // and the exception passed on to it
    if(mDefaultUEH==null) 
       mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler(); 
 
    Thread.setDefaultUncaughtExceptionHandler(this); 
 
    // Check if there is any crashdumps to process
    
    CheckForCrashDump();
  }
  
  /**
   * Restores the saved handler and drops both references; when no handler was captured it does
   * nothing.
   */
  public void uninstall() {
	  if(mDefaultUEH != null) {
		  Thread.setDefaultUncaughtExceptionHandler(mDefaultUEH); 
		  mDefaultUEH=null; 
		  mAct = null;
	  }
  }
  
  public void uncaughtException(Thread t, Throwable e)  { 
    try { 
      Log.v("CRASH", "Crash handler called");

      final Writer result = new StringWriter(); 
      final PrintWriter printWriter = new PrintWriter(result); 
      // Printing into a StringWriter turns the stack trace into text for the report.
      e.printStackTrace(printWriter); 

      String fullReport = "Crash dump:\n\n" + result.toString();
      printWriter.close();
      fullReport += "\nAndroid Firmware: " + Build.DISPLAY +"\nDevice Model: "+
      Build.MODEL;
      
      // The dump goes to disk rather than a dialog, because the process is ending; it is offered
      // on the next install.
      writeToFile(fullReport);
      
    } catch(Exception f) { 
       f.printStackTrace(); 
    }
 
    // Chaining lets the platform's normal crash handling still run after the report is saved.
    if (mDefaultUEH != null)
    {
      // pass the exception on to the previous handler
      mDefaultUEH.uncaughtException(t, e); 
    }
  } 
  
  public void sendCrashDumpEmail(String fullReport)
  {
	  if(mAct!=null)
	  {
		  Log.v("CRASH", "Sending email");
		  
		  Intent sendIntent = new Intent(Intent.ACTION_SEND);
      
		  String[] mailto = { "crash-reports@mail.example" };
		  String subject = "CRASH REPORT: ";
		  
		  // If the package lookup fails, the subject stays as the bare prefix.
		  try {
			   PackageInfo pInfo = mAct.getPackageManager().getPackageInfo("com.brirobex.Solo", 0);
			   subject += mAct.getPackageManager().getApplicationLabel(pInfo.applicationInfo) + " v" + pInfo.versionName;
		  }
		  catch (Exception e1) {
			  //do nothing
		  }
	   
		  sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
		  sendIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
		  // This MIME type narrows the chooser to email apps.
		  sendIntent.setType("message/rfc822");
		  sendIntent.putExtra(Intent.EXTRA_TEXT, fullReport);

		  mAct.startActivity(Intent.createChooser(sendIntent, "Send e-mail using: "));  
	  }
  }
	    
  private void writeToFile(String data) {
	  
	  try {
		  // Private mode overwrites the file, so only the latest crash is kept.
		  BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(mAct.openFileOutput("CrashDump.txt",Context.MODE_PRIVATE)));

		  bw.write(data);
		  
		  bw.flush();
		  bw.close();
	  }
	  catch (Exception  e)
	  {
		  e.printStackTrace();
	  }  
  }
  
  private String readAndDeleteCrashDump() {
	  String crashDumpText = "";
	  
	  try {
		  InputStream fis = mAct.openFileInput("CrashDump.txt");
		  BufferedReader br = new BufferedReader(new InputStreamReader(fis,"UTF-8"));
		  
		  // Set the data from the passed file
		  for (String line = br.readLine(); line != null; line = br.readLine()) {
			  // readLine strips line endings, so each line gets "\n" back, including the last.
			  crashDumpText = crashDumpText + line + "\n";
		  }
		  br.close();
	
		  // Deleting after reading means each dump is offered only once.
		  File crashDump = mAct.getFileStreamPath("CrashDump.txt");
		  crashDump.delete();  
	  }

	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }
	  
	  // Returns an empty string if the file could not be read.
	  return crashDumpText;
  }
  public void CheckForCrashDump() {

	  if (mAct == null)
		  return;
	  File crashDump = mAct.getFileStreamPath("CrashDump.txt");

	  if (crashDump.exists() && crashDump.isFile())
	  {
		  if(mAct!=null)
		  {
			  Log.v("CRASH", "Crashdump found");
			  // Caching the text lets the dialog message and the send button use the same report.
			  mCrashDump = readAndDeleteCrashDump();
			  mAct.showDialog(DIALOG_CRASHDUMP);
		  }
	  }

  }
  
  /**
   * Returns null when no activity is installed, so the caller gets no dialog.
   */
  public Dialog createCrashDumpDialog() {
	  Dialog d = null;
	  
	  if (mAct != null)
	  {
		  final String s = "Oh, this is rather embarrasing.\n\n" +
              "It seems Solo behaved badly and was Force Closed. " +
              "While I go to every effort to stamp out any bugs, " +
              "I can't test the app on all devices out there, and some slip through.  " +
              "It would be a tremendous help though if you could e-mail me the crash report " +
              "and I would try and fix this problem ASAP. " +
              "Below  is the information that will be in the email (you can ammend this with " +
              "more info if you are in a particularly helpful mood :)  Thanks!! \n\n" + mCrashDump;
		  
		  d  = new AlertDialog.Builder(mAct)
                            .setTitle("Doh!")
                            .setMessage(s)
                            .setPositiveButton("Send E-Mail",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    // Sends the cached report text, not the dialog message with
                                    // its added explanation.
                                    sendCrashDumpEmail(mCrashDump);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();
	  }
	  
	  return d;
  }
}

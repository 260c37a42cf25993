/*
 * Prepares the app's file cache when the servlet context starts. contextInitialized takes the
 * Android Context stored as a servlet context attribute, creates the files table, reconciles it
 * with the files on disk, then initialises the audio, Ethernet and Wi-Fi configuration classes, in
 * that order. Reconciliation first waits for a mount containing /mnt/ext, polling every 10 seconds
 * and requesting a reboot after 180 tries. It also requests a reboot if the database cannot be
 * opened read-only. Otherwise it deletes files with no row and rows with no file, logging each
 * step to rotating files in internal storage.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.norrelio.adapi.config.ConfigAudio;
import com.norrelio.adapi.config.ConfigEthernet;
import com.norrelio.adapi.config.ConfigWifi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Vector;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {

	private String TAG = "ContextListener";
	
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

	/**
	 * Writes one timestamped line to err.log.0 while it is under 10 MiB; once it is full the loop
	 * appends 1, so it checks err.log.01, and if that is also full err.log.0 is deleted and
	 * writing restarts there.
	 */
	private synchronized void AppLogger(Context serverContext, String msg)
	{
		try 
		{
			int rotate = 2;
			String logfilename = "err.log.";
			for(int i = 0; i < rotate; i++)
			{			
				logfilename += i;			

				File logfile = new File(serverContext.getFilesDir(), logfilename);
				if(logfile != null && logfile.length() < 10 * 1024 * 1024)
				{	
					break;	
				}
				
				if(i == (rotate - 1) && logfile != null)
				{
					logfilename = "err.log.0";
					logfile = new File(serverContext.getFilesDir(), logfilename);
					logfile.delete();
				}
			}

			// Produces a local time stamp such as year-month-day hour:minute:second, with the day
			// not zero-padded.
			String formattedmsg = String.format("%1$tY-%1$tm-%1$te %1$tH:%1$tM:%1$tS", Calendar.getInstance());
			formattedmsg += " " + msg + "\n";
			
			try (FileOutputStream  fos = serverContext.openFileOutput(logfilename, Context.MODE_APPEND)) {
				fos.write(formattedmsg.getBytes());
			}
			
		} catch (IOException e){
			Log.e(TAG, "app logger open file failed");
		}		
	}
	
	/**
	 * Must run before any other use of the files database, because selectFileDBPath sets the
	 * static path that every later open reads. The table is created inside a transaction, and on
	 * SQLiteException the transaction is ended and the database closed before the exception
	 * propagates.
	 */
	private synchronized void initFileDB(Context serverContext) throws SQLiteException {	

		SQLiteDatabase db = null;
		
		try 
		{
			DatabaseWrapper.DBSelectUtils.selectFileDBPath(serverContext);
			db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
			db.beginTransaction();

			db.execSQL("CREATE TABLE IF NOT EXISTS files (entryid INTEGER PRIMARY KEY ASC, id VARCHAR UNIQUE, etag VARCHAR, mimeType VARCHAR, " + 
			"createdDate TEXT, modifiedDate TEXT, downloadPath VARCHAR, fileSize, BIGINT, transferredSize BIGINT, completed SMALLINT);");

			db.setTransactionSuccessful();			
		} catch(SQLiteException sqe) {
			throw sqe;
		} finally {
			if(db != null) 
			{
				db.endTransaction();
				db.close();
			}			
		}		
	}
	
	/**
	 * Returns true only when the database at the selected path opens read-only without throwing.
	 */
	private boolean validateDataBase(Context serverContext)
	{
		SQLiteDatabase checkDB = null;

		try
		{
			checkDB = SQLiteDatabase.openDatabase(DatabaseWrapper.DBSelectUtils.sFileDBPath, null, SQLiteDatabase.OPEN_READONLY);
			checkDB.close();
		}catch (Exception e) {
			e.printStackTrace();
			checkDB = null;
		}
		return checkDB != null;
	}
	/**
	 * Collects the command's standard output, each line followed by a newline plus one extra
	 * newline at the end; any exception yields an empty string.
	 */
	private String executeShellCmd(String cmd)
	{
		Process proc;
		String result = "";
		try {
			proc = Runtime.getRuntime().exec(cmd);
			BufferedReader inreader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			while (true)
			{
				String line = inreader.readLine();
				if(line != null)
				{
					result += (line + "\n");
				}
				else
				{
					result += "\n";
					break;
				}
			}
			
			inreader.close();
			proc.destroy();
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		
		return result;		
	}
	
	private void setMissedRebootCount(Context serverContext, int count)
	{		
		SharedPreferences preference = serverContext.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt("storageMissedCount", count);
		editor.apply();
		editor.commit();
	}
	
	/**
	 * Returns 0 when the counter has never been stored.
	 */
	private int getMissedRebootCount(Context serverContext)
	{		
		SharedPreferences preference = serverContext.getSharedPreferences("adapi_app_settings_key_com.norrelio.console", Context.MODE_PRIVATE);
		return preference.getInt("storageMissedCount", 0);
		
	}
	
	private void checkFileConsistency(Context serverContext)

	{
		AppLogger(serverContext, "====== Start Check File DB and Cache");

		// This first snapshot is logged once, before waiting starts.
		String mountinfo = executeShellCmd("cat /proc/mounts");
		String usbinfo = executeShellCmd("cat /proc/bus/usb/devices");
		AppLogger(serverContext, "====== USB hub Info");
		AppLogger(serverContext, "\n"+usbinfo);
		AppLogger(serverContext, "====== End of USB hub Info");
		AppLogger(serverContext, "====== Mount Info");
		AppLogger(serverContext, "\n"+mountinfo);
		AppLogger(serverContext, "====== End of Mount Info");
		int count = 0;
		while (true)
		{
			mountinfo = executeShellCmd("cat /proc/mounts");
			// A failed command returns an empty string, which does not contain the mount point, so
			// waiting continues.
			if(mountinfo != null && mountinfo.contains("/mnt/ext"))	
			{				
				break;			
			}
			
			try 
			{
				// 180 tries at 10 seconds each give the 30 minutes named in the log line.
				if(count >= 180)
				{
					AppLogger(serverContext,"====== Wait Ext Mount failed in 30 min, reboot");
					PowerManager pm = (PowerManager) serverContext.getSystemService(Context.POWER_SERVICE);
					pm.reboot("Reboot for Ext Mnt Failed");				
				}
				Thread.sleep(10000);				
				count++;
			} catch (Exception e) {
				// Any exception during the wait, including an interrupted sleep, leads straight to
				// a reboot request.
				AppLogger(serverContext,"====== Exception thrown while waiting external storage mounted");

				PowerManager pm = (PowerManager) serverContext.getSystemService(Context.POWER_SERVICE);
				pm.reboot("Reboot for exeception");
			}
		}
		
		try {
			if(!validateDataBase(serverContext))
			{
				AppLogger(serverContext, "DB Open Failed");
				PowerManager pm = (PowerManager) serverContext.getSystemService(Context.POWER_SERVICE);
				pm.reboot("REST: File DB Open Failed");
				
			}
			else
			{
				SQLiteDatabase db = null;
				Cursor result = null;
				String sql = "SELECT * FROM files";
				// Starts with every id in the table; the file scan removes ids that have a file,
				// so what remains are rows without one.
				Vector<String> ids_indb = new Vector<String>();
				
				db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
				result = db.rawQuery(sql, null);
				AppLogger(serverContext, "id list in file database ======================================");
	
				if(result.getCount() > 0)
				{
					Log.d("checkFileConsistency", "id list in file database ======================================");
					while(result.moveToNext())
					{
						String fileid = result.getString(result.getColumnIndex("id"));
						AppLogger(serverContext, fileid);
						Log.d("checkFileConsistency:", fileid);
						ids_indb.add(result.getString(result.getColumnIndex("id")));	
					}
					Log.d("checkFileConsistency", "end of id list in file database ======================================");
				}
				
				AppLogger(serverContext, "end id list in file database ======================================");
	
				result.close();
				
				File filedir = serverContext.getExternalFilesDir(null);
				
				AppLogger(serverContext,"files absolutepath ====================================== :"+ filedir.getAbsolutePath());
				
				if(filedir.exists())
		        {
		        	File[] files = null;

					AppLogger(serverContext, "files in directory ======================================");
	
					// The body runs once: it lists the directory and logs when it is empty.
					for(int i = 0; i < 1; i++)
					{
						files = filedir.listFiles();
						
						if(files.length > 0)
						{
							break;
						}
						else
						{
							AppLogger(serverContext, "list no files ===================");
						}
					}
	
					for(int i = 0; i < files.length; i++)
		        	{
						AppLogger(serverContext, files[i].getName());
						
						// Files are matched to rows by name equals id; a file with no row is
						// deleted, and a matched id is dropped from the leftover list.
						if(!ids_indb.contains(files[i].getName()))
		        		{
			        		if(files[i].delete())
			        		{
								AppLogger(serverContext, "DB record not found, remove file "+files[i].getName()+"Success");	
			        	    }
			        	    else
			        	    {
			        	    	AppLogger(serverContext, "DB record not found, remove file "+files[i].getName()+"Failed");	
			        	    	
			        	    }
		        		}
		        		else
		        		{
		        			ids_indb.remove(files[i].getName());
		        		}
	
		        	}
		        	AppLogger(serverContext, "end of files in directory ======================================");
	
					//Clean DB record for information without according files
					String idliststring = "";
					// Example: leftover ids a and b build the list 'a','b' for one DELETE.
					if(ids_indb.size() > 0)
					{
						for(int i = 0; i < ids_indb.size(); i++)
						{
							idliststring += "'"+ids_indb.elementAt(i) + "'";
							if(i != ids_indb.size() - 1)
							{
								idliststring += ",";
							}
						}
						
						String sql1 = "DELETE FROM files WHERE id IN (" + idliststring + ")";
						AppLogger(serverContext, "File not found in data directory ,  remove DB record :" + sql1);
						db.execSQL(sql1);					
					}
		        }
		        else
		        {
		        	Log.e("Error", "File Under" + serverContext.getExternalFilesDir(null) + "missed");
		        	AppLogger(serverContext, "Directory " + serverContext.getExternalFilesDir(null) + " missed");
		        	AppLogger(serverContext,"External Storage Status:"+Environment.getExternalStorageState());

		        }				
				db.close();				
			}

		} catch (Exception e) {
			// Failures are only printed, so context startup continues to the configuration step.
			e.printStackTrace();
		}
	}
	
	private void initConfigInstances(Context context)
	{
		ConfigAudio.init(context);
		ConfigEthernet.init(context);
		ConfigWifi.init(context);
		
	}
		
	@Override
	public void contextInitialized(ServletContextEvent sce) {
        
        // The attribute holds the Android Context; initFileDB must come first because it selects
        // the database path that checkFileConsistency opens.
        Context serverContext = (Context) sce.getServletContext().getAttribute("com.norrelio.console.httpd.context");
        initFileDB(serverContext);
        checkFileConsistency(serverContext);
        initConfigInstances(serverContext);
    }
	
	
}

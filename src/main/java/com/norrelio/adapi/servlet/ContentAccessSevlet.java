/*
 * Serves cached downloaded files over HTTP. handleRequest admits a request to host localhost from
 * a loopback client, or any request with a valid access token, and turns the last split path
 * element into a lookup key under the "user-data" prefix. norrelioDownload accepts only GET and
 * HEAD, fetches the newest completed row for that key from the shared files database through
 * getCacheFileInfo, and sets response headers from it. For GET it also streams the file body. The
 * files table and its path are set up by ContextListener at startup, so this servlet depends on
 * that having run.
 */
package com.norrelio.adapi.servlet;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

public class ContentAccessSevlet extends AdapiServlet {
	/**
	 * Also used as the first segment of every download path looked up in the database, so changing
	 * it changes which rows can match.
	 */
	final static String TAG = "user-data";
	final static boolean DEBUG = false;
	
	/**
	 * SimpleDateFormat keeps parse state and is not thread-safe, so this shared instance is only
	 * used while holding its lock. It reads up to the seconds; the fraction is not needed.
	 */
	private SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	/**
	 * Holds the fields of one files row that norrelioDownload turns into headers; filePath is
	 * built from the row id rather than read from a column.
	 */
	class CacheFileInfo
	{
		public String eTag = "";
		public long fileSize = 0;
		public String filePath = "";
		public String modifiedDate = "";
		public String mimeType = "";
	};
	
	/**
	 * Returns the completed row with the highest entryid for downloadPath, or null when no row
	 * matches or any step throws; the database is closed on both paths.
	 */
	private CacheFileInfo getCacheFileInfo(String downloadPath)
	{
		SQLiteDatabase db = null;
		Cursor result = null;
		CacheFileInfo info = null;
		
		try 
		{			
			//Retrieve information from database
			String sql = "SELECT * FROM files WHERE downloadPath=? AND completed > 0 ORDER BY entryid DESC";
			
			db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
			result = db.rawQuery(sql, new String[] { downloadPath });			
			
			if(result.getCount() > 0)
			{
				// Only the first row is read, which the ORDER BY makes the latest entry for this
				// path.
				result.moveToNext();
				int completed = result.getInt(result.getColumnIndex("completed"));
				if(completed > 0)
				{
					info = new CacheFileInfo();
					info.eTag = result.getString(result.getColumnIndex("etag"));
					info.fileSize = result.getLong(result.getColumnIndex("fileSize"));
					String id = result.getString(result.getColumnIndex("id"));
					// Cached files sit in the app's external files directory, named by their row
					// id.
					File file = new File(serverContext.getExternalFilesDir(null), id);
					String filepath = file.getAbsolutePath();
					info.filePath = filepath;
					info.modifiedDate = result.getString(result.getColumnIndex("modifiedDate"));
					info.mimeType = result.getString(result.getColumnIndex("mimeType"));				
				}				
			}
			
			result.close();
			db.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			if (result != null)
			{
				result.close();
			}
			
			if (db != null)
			{
				db.close();
			}
			info = null;
				
		}
		return info;
	}

	private void norrelioDownload(final String downloadPath, NorreLioRequest R)
	{
		try
		{	
			boolean headonly = false;
			String method = R.request.getMethod().toUpperCase();
			Log.i(TAG, method + " " + downloadPath);
			if (method.equals("HEAD")) {
				headonly = true;
			}
			else if(!method.equals("GET")) {
				R.response.setStatus(HttpURLConnection.HTTP_BAD_METHOD);
				return;
			}			
			
			CacheFileInfo fileinfo = getCacheFileInfo(downloadPath);			
			if (fileinfo != null) {
				
				File cachefile = new File(fileinfo.filePath);
				
				if (cachefile.exists()) {
					// An empty field means the matching header is simply not sent.
					if(!fileinfo.eTag.equals(""))
					{
						R.response.setHeader("ETag", fileinfo.eTag);		
					}
					if(!fileinfo.mimeType.equals(""))
					{
						R.response.setHeader("Content-Type", fileinfo.mimeType);
					}
					if(!fileinfo.modifiedDate.equals(""))
					{
						Date fileDate;
						synchronized (ISO8601FORMAT) {
							ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
							// Parsing starts at position 0 and stops after the seconds, so
							// trailing text such as a fraction is ignored; a value that does not
							// fit yyyy-MM-ddTHH:mm:ss gives null and no Last-Modified header.
							fileDate = ISO8601FORMAT.parse(fileinfo.modifiedDate, new ParsePosition(0));
						}
						if(fileDate != null)
						{
							SimpleDateFormat HttpFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
							HttpFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
							// Only the text before any '+' is kept, so an offset suffix on the
							// zone is dropped.
							String[] datefields = HttpFormat.format(fileDate.getTime()).split("\\+");					
							R.response.setHeader("Last-Modified", datefields[0]);
						}		
					}
						
					// The length comes from the stored fileSize, not from the file on disk.
					R.response.setHeader("Content-Length", String.valueOf(fileinfo.fileSize));
									
					R.response.setHeader("Content-Location", cachefile.toURI().toString());
					
					if (!headonly)
					{
						try (FileInputStream in = new FileInputStream(cachefile)) {
							OutputStream out = R.response.getOutputStream();
							
							byte[] buf = new byte[4096];
							int count;
							
							// read returns -1 at end of file; the loop writes each chunk of up to
							// 4096 bytes as it arrives.
							while ((count = in.read(buf)) >= 0) 
							{
								out.write(buf,0,count);
							}
							
							in.close();
							out.close();
						}
					}
				} else {
					R.response.setStatus(HttpURLConnection.HTTP_NOT_FOUND);
				}
			} else {
				R.response.setStatus(HttpURLConnection.HTTP_NOT_FOUND);
			}
		} catch(Exception e) {
			e.printStackTrace();
			R.response.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
		}		
	}
	
	/**
	 * Example: path /user-data/a.mp4 splits into "", "user-data", "a.mp4" and looks up
	 * /user-data/a.mp4; /x/y/z/w splits into "", "x", "y", "z/w", because the limit of 4 keeps the
	 * remaining slashes in the last element.
	 */
	@Override
	public void handleRequest(NorreLioRequest R) throws JSONException, IOException, Exception {            
	    
		String funcName = R.getFunc();
		Log.d(TAG, "Get Contents");		
	    URL requesturl = new URL(R.request.getRequestURL().toString());
	    // Requests to localhost from a loopback client skip the token check; all others need a
	    // token the authentication manager accepts.
	    if((requesturl.getHost().toLowerCase().equals("localhost") && isLoopbackClient(R)) || verifyAccessToken(funcName, R.access_token) )
	    {
	    	String[] path = requesturl.getPath().split("/", 4);
	    	Log.d(TAG,"================================="+requesturl.getPath());
	    	if(path != null && path.length > 1)
	    	{
	    		String decode_url = URLDecoder.decode(path[path.length - 1], "UTF-8");
		    	norrelioDownload("/"+TAG+"/" + decode_url, R);
	    	}
	    	else
	    	{
	    		R.response.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
	    	}
	    }
	    else
	    {
	    	R.response.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
	    }
	    
	    
	}

	
	
	@Override
	public boolean verifyAccessToken(String func, String accesstoken) {
        IAuthenticationManager authmanager = (IAuthenticationManager)ManagerFactory.getMananger("AuthenticationManager");
        return authmanager.verifyAccessToken(accesstoken);
	}
}

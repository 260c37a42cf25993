/*
 * Keeps a table of file records in an SQLite database, each with a content file in the app's
 * external files folder named after the record's id, and answers JSON or multipart requests about
 * them. handleRequest checks the access token first. It then sends "new", "delete", "deleteAll"
 * and "find" to their handlers and treats any other function name as the id of one record, which
 * can be read or given more content. Creating a record derives its id from the declared size,
 * download path and a GMT timestamp, retrying until the id is unused. Later uploads to that id
 * resume at a seek offset until the stored length reaches the declared size. Every handler that
 * writes is synchronized on the servlet, the create handlers share the one ISO8601FORMAT instance,
 * and rejected input is answered with a JSON object holding an "error" key.
 */
package com.norrelio.adapi.servlet;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.norrelio.adapi.manager.IAuthenticationManager;
import com.norrelio.adapi.manager.ManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.util.Streams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileSeviceSevlet extends AdapiServlet{

	/**
	 * Each use sets GMT before formatting, so createdDate is in UTC; the seven-letter fraction
	 * field is the millisecond count zero-padded to seven digits. The formatted time is also part
	 * of every id seed, so two formats within the same millisecond give the same seed.
	 */
	private SimpleDateFormat ISO8601FORMAT=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'");
	private final String TAG = "FileSeviceSevlet";
	
	/**
	 * The create paths build the seed as declared size, download path and creation time
	 * concatenated, e.g. "1024" + "/user-data/a.bin" + the formatted time, and the id is the md5
	 * helper's result for it.
	 */
	private String generateID(String seed) {
        return md5(seed);
	}

	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved before the prefix
	 * test; a null folder means the working directory. The separator appended to the base makes a
	 * sibling with a longer name fail: folder /x/files and file /x/files2/a give base "/x/files/",
	 * which "/x/files2/a" does not start with. The folder itself also gives false.
	 */
	private boolean isInsideFolder(File folder, File file) throws IOException {
		String base = (folder == null) ? new File("").getCanonicalPath() : folder.getCanonicalPath();
		return file.getCanonicalPath().startsWith(base + File.separator);
	}
	
	/**
	 * Copies every column of the cursor's current row into objRef, so the cursor must already sit
	 * on a row. fileSize and transferredSize are written as numbers, completed as a boolean that
	 * is true for any value above zero, and every other column as a string.
	 */
	private void generateFileResource(JSONObject objRef, Cursor result) throws JSONException {
		int j=0;

		for (j=0; j<result.getColumnCount(); j++) {
			String name = result.getColumnName(j);
			if (name.equals("fileSize") || name.equals("transferredSize")) {
				Long value = result.getLong(j);
				objRef.put(name, value);
			} else if (name.equals("completed")) {
				int value = result.getInt(j);
				objRef.put(name, (value > 0));
			} else {
				String value = result.getString(j);
				objRef.put(name, value);
			}
		}
    }
    
	/**
	 * Overwrites the four keys the server decides, replacing any values the client sent for them;
	 * transferredSize is written as a string here, unlike the number generateFileResource writes.
	 */
	private void updateFileResource(JSONObject objRef, String id, String createdDate, String transferredSize, boolean completed)
			throws JSONException {
		objRef.put("id", id);
		objRef.put("createdDate", createdDate);
		objRef.put("transferredSize", transferredSize);
		objRef.put("completed", (completed));
	}

	/**
	 * Registers a file from JSON parameters without receiving any content. fileSize and
	 * downloadPath are required; etag, mimeType and modifiedDate default to empty strings and
	 * transferredSize to 0.
	 */
	private synchronized JSONObject norrelioNewFile(JSONObject params) 
			throws IOException, JSONException {
		
		// fileresource is the params object itself, so on success the caller's object is returned
		// with id, createdDate, transferredSize and completed added.
		JSONObject fileresource= params;
		String etag=null;
		String mimetype=null;
		String createddate=null;
		String modifieddate=null;
		String downloadpath=null;
		Long transferredsizeobj=null;
		Long filesizeobj=null;
		String id="";


		etag=getStringFromJSONObj(params, "etag");
		mimetype=getStringFromJSONObj(params, "mimeType");
		ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    	createddate=ISO8601FORMAT.format(new Date());
		Log.d("Time:",createddate);
		modifieddate=getStringFromJSONObj(params, "modifiedDate");
		downloadpath=getStringFromJSONObj(params, "downloadPath");
    	filesizeobj=getLongFromJSONObj(params,"fileSize");
    	transferredsizeobj=getLongFromJSONObj(params,"transferredSize");
		int completed=0;

		if (filesizeobj!=null && downloadpath!=null) {
        	if (etag==null) { etag="";}
        	if (mimetype==null) { mimetype="";}
        	if (modifieddate==null) { modifieddate="";}
        	long filesize=filesizeobj.longValue();
        	long transferredsize;
        	if (transferredsizeobj==null) { transferredsize=0;} 
        	else { transferredsize=transferredsizeobj.longValue();}
        	id=generateID(String.valueOf(filesize)+downloadpath+createddate);

        	
        	// The content file is named by the id and created empty before the row exists, which
        	// is why a database failure below deletes it again.
        	File filepath=serverContext.getExternalFilesDir(null);
    		if (!filepath.exists()) filepath.mkdir();
    		File cachedfile=new File(filepath, id);
    		cachedfile.createNewFile();

    		SQLiteDatabase db=null;
    		Cursor resultset=null;
        	try {
        		db=DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
        		// regenerate the id from a new timestamp until it is unused
        		while (true) {
        			String querysql = "SELECT entryid FROM files WHERE id = '" + id + "'";
        			resultset=DatabaseWrapper.query(db, querysql);
        			// A new timestamp taken within the same millisecond gives the same seed and
        			// id, so the loop repeats until the clock moves on.
        			if (resultset.getCount()<=0) { break; }
        			
    	    		ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    	        	createddate=ISO8601FORMAT.format(new Date());
    	        	id=generateID(String.valueOf(filesize)+downloadpath+createddate);
    	        	resultset.close();
        		}
				// Closes the cursor of the final, empty lookup; inside the loop only cursors that
				// found a match are closed.
				resultset.close();

        		String sql="";
        		sql+="INSERT INTO files (id, etag, mimeType, createdDate, modifiedDate, downloadPath, fileSize, transferredSize, completed) VALUES ";
        		// Text values from the request go through sqlEscapeString and the sizes are
        		// written as numeric literals; completed is 0 here, so a record registered this
        		// way always starts unfinished.
        		sql+="('"+id+"',"+DatabaseUtils.sqlEscapeString(etag)+","+DatabaseUtils.sqlEscapeString(mimetype)+",'"+createddate +"',"+DatabaseUtils.sqlEscapeString(modifieddate)+","+DatabaseUtils.sqlEscapeString(downloadpath)+","+filesize+","+transferredsize+","+completed+");";
        		DatabaseWrapper.update(db, sql);
        		
        		db.close();
        		
        		updateFileResource(fileresource, id, createddate, String.valueOf(transferredsize), completed>0);
        		
        	} catch (SQLiteException se) {
        		se.printStackTrace();
        		if (resultset!=null) { resultset.close(); }
        		if (db!=null) { db.close(); }
        		// Removes the empty content file made above so no file is left without a row.
        		if (!(cachedfile==null || !cachedfile.exists())) {
            		cachedfile.delete();
        		}
        		fileresource=new JSONObject("{'error':'Data base error'}");
        	}
		} else {
			fileresource=new JSONObject("{'error':'Data field missed'}");
		}
    	
		return 	fileresource;
	}

	/**
	 * Creates a record from a multipart upload. Form fields are collected into fileresource until
	 * the first file part arrives, and downloadPath is kept only when it starts with
	 * "/user-data/". That file part is written to the content file and ends the loop, so any
	 * fields after it are ignored. The row is inserted only when both required fields were seen
	 * and a file was written.
	 */
	private synchronized JSONObject norrelioNewFile(FileItemIterator multiparts) 
			throws IOException, JSONException, FileUploadException {
		
		JSONObject fileresource= new JSONObject();
		boolean isDataValid=false;
		boolean isFileGenerated=false;

		String id="";
		String etag="";
		String mimetype="";
		String createddate="";
		String modifieddate="";
		String downloadpath="";
		String filesize="";
		long filesize_long=0;
		long transferredsize=0;
		int completed=0;

		File cachedfile=null;
		// createddate is fixed once per request, so recomputing the id on each later field keeps
		// it the same unless fileSize or downloadPath change.
		ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    	createddate=ISO8601FORMAT.format(new Date());

		Log.d(TAG, "start reading");
		
	    while(multiparts.hasNext()){
	    	FileItemStream item=multiparts.next();
	    	String name=item.getFieldName();
	    	try{
		        InputStream istream=item.openStream();

		        Log.d(TAG, "item name:"+name);
	    		if(!item.isFormField()){
	    			// isDataValid is set only when downloadPath and fileSize both arrived before
	    			// this file part.
	    			if (isDataValid) {
	    	        	etag=(getStringFromJSONObj(fileresource, "etag")==null)?"":getStringFromJSONObj(fileresource, "etag");
	    	        	mimetype=(getStringFromJSONObj(fileresource, "mimeType")==null)?"":getStringFromJSONObj(fileresource, "mimeType");
	    	        	modifieddate=(getStringFromJSONObj(fileresource, "modifiedDate")==null)?"":getStringFromJSONObj(fileresource, "modifiedDate");
	    				downloadpath=getStringFromJSONObj(fileresource, "downloadPath");
	    				filesize=getStringFromJSONObj(fileresource, "fileSize");

	    				if ((!id.equals("")) && (downloadpath!=null) && (filesize!=null)) {
	    					
	    					try {
	    						// fileSize is parsed only here. A non-numeric value leaves
	    						// isDataValid true and isFileGenerated false, so this error is
	    						// what the method returns.
	    						filesize_long=Long.parseLong(filesize);
	    					} catch (NumberFormatException ex) {
	    						fileresource=new JSONObject("{'error':'File size is not a numeric'}");
	    						istream.close();
	    						break;
	    					}
	    					 
	    					File filepath=serverContext.getExternalFilesDir(null);
	    					if (!filepath.exists()) { filepath.mkdir(); }
	    					cachedfile=new File(filepath, id);
	    					cachedfile.createNewFile();
	    					try (FileOutputStream ostream=new FileOutputStream(cachedfile)) {

	    					
	    						// Copies the whole part and counts the bytes. With fileSize 1000,
	    						// a 1200-byte part has the file cut back to 1000 bytes and marked
	    						// complete, exactly 1000 bytes is complete, and 800 bytes leaves
	    						// completed at 0 for a later resume.
	    						transferredsize=Streams.copy(istream, ostream, false);

	    						if (filesize_long<transferredsize) {
	    							FileChannel channel = ostream.getChannel();
	    							channel.truncate(filesize_long);
	    							channel.close();
	    							ostream.close();
	    							
	    							completed=1;
	    							Log.e("/files/new truncated", downloadpath);
	    							istream.close();
	    						} else if (filesize_long==transferredsize) {
	    							completed=1;
	    						}
	    					}
	    					isFileGenerated=true;
		    			} else {
		    				fileresource=new JSONObject("{'error':'Unknown Errors'}");
		    				
		    				istream.close();
		    				break;
		    			}
	    			} else {
		    			// isDataValid is still false, so after the loop this error is replaced by
		    			// "Data field missed".
		    			fileresource=new JSONObject("{'error':'Required Data Missed'}");
	    			}
	    			istream.close();
	    			// Only the first file part is handled; the loop ends here in every case.
	    			break;
	    		}
		         
		        String text=Streams.asString(istream);
    			if (name.equals("downloadPath")) {
    				if (text.startsWith("/user-data/")) {
    						fileresource.put(name, text);
    				}
    			} else {
    				fileresource.put(name, text);
    			}

	    		// Checked after every field, so the id is set as soon as both keys exist,
	    		// whichever order they arrive in.
	    		if (fileresource.has("downloadPath") && fileresource.has("fileSize")) {
	    			id=generateID(getStringFromJSONObj(fileresource, "fileSize")+getStringFromJSONObj(fileresource, "downloadPath")+createddate);
	    			isDataValid=true;
	    		}
		        
		         
		        istream.close();
	    		 
	    	}catch(IOException e){
	    		e.printStackTrace();
	    		if (!(cachedfile==null || !cachedfile.exists())) {
		    		isFileGenerated=true;
		    		transferredsize=cachedfile.length();
	    			if (filesize_long<transferredsize) {
			    		cachedfile.delete();
	    				fileresource=new JSONObject("{'error':'File size is larger then declared'}");
	    				isFileGenerated=false;
	    				break;
	    			} else if (filesize_long==transferredsize) {
	    				completed=1;
	    			}
	    			break;
	    		}
	    	}
	    }
	    
	    // A partial file kept after an I/O failure also counts as generated, so its record is
	    // stored with completed 0.
	    if (isDataValid && isFileGenerated) {
	    	SQLiteDatabase db=null;
	    	Cursor resultset=null;
	    	try {
	    		db=DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
	    		// regenerate the id from a new timestamp until it is unused
	    		while (true) {
	    			String querysql = "SELECT entryid FROM files WHERE id = '"+id+"'";
	    			resultset=DatabaseWrapper.query(db, querysql);
	    			if (resultset.getCount()<=0) { break; }
	    			
    	    		ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    	        	createddate=ISO8601FORMAT.format(new Date());

    	        	// The seed uses the fileSize text exactly as sent, as in the field loop.
    	        	id=generateID(filesize+downloadpath+createddate);

    	        	resultset.close();
	        	}
	    		resultset.close();
	    		
	    		String sql="";
	    		sql+="INSERT INTO files (id, etag, mimeType, createdDate, modifiedDate, downloadPath, fileSize, transferredSize, completed) VALUES ";
	    		sql+="('"+id+"',"+DatabaseUtils.sqlEscapeString(etag)+","+DatabaseUtils.sqlEscapeString(mimetype)+",'"+createddate +"',"+DatabaseUtils.sqlEscapeString(modifieddate)+","+DatabaseUtils.sqlEscapeString(downloadpath)+","+filesize+","+transferredsize+","+completed+");";
	    		DatabaseWrapper.update(db, sql);
	    		db.close();
	    		
	    		updateFileResource(fileresource, id, createddate, String.valueOf(transferredsize), completed>0);

	    		return fileresource;
	    	} catch (SQLiteException e) {
	    		if (resultset!=null) { resultset.close(); }
	    		if (db!=null) { db.close(); }
	    		if (!(cachedfile==null || !cachedfile.exists())) {
		    		cachedfile.delete();
	    		}
	    		
	    		fileresource=new JSONObject("{'error':'Data base error'}");
	    	}
	    } else {
    		if (!isDataValid) {
    			fileresource=new JSONObject("{'error':'Data field missed'}");
    		}
	    }

		return 	fileresource;
	}

    /**
     * Deletes the row by id, then the content file of the same name, but only when that file's
     * canonical path lies inside the external files folder; an id such as "../x" removes no file.
     * The reply is an empty object whether or not anything matched, and a missing id does nothing.
     */
    private synchronized JSONObject norrelioDeleteFile(JSONObject params) throws IOException, JSONException {
		String id = getStringFromJSONObj(params, "id");
		if (id != null) {
			String sql = "DELETE FROM files WHERE id=" + DatabaseUtils.sqlEscapeString(id);
			SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
    		DatabaseWrapper.update(db, sql);
    		db.close();

    		File cachefolder = serverContext.getExternalFilesDir(null);
    		File cachefile = new File(cachefolder, id);
    		if (!(cachefile == null || !cachefile.exists()) && isInsideFolder(cachefolder, cachefile)) {
    			cachefile.delete();
    		}
		}
		
		return new JSONObject();
	}

    /**
     * Removes every record whose downloadPath contains "usbdata", then their content files. The
     * collected entry ids form one IN list: entry ids 4 and 7 give "(4,7)". The rows are deleted
     * before the files, after the cursor is closed.
     */
    private synchronized JSONObject norrelioDeleteAllFile(JSONObject params) 
			throws IOException, JSONException {

    	String querysql="SELECT entryid,id FROM files WHERE downloadPath LIKE '%usbdata%'";
    	String deletesql="DELETE FROM files WHERE entryid IN ";
    	SQLiteDatabase db=DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
    	Cursor result=DatabaseWrapper.query(db, querysql);
		String idlist="(";
		int records=result.getCount();
		String fileids[]=new String[records];
		int i=0;

		while (result.moveToNext()) {
			fileids[i]=result.getString(result.getColumnIndex("id"));
			idlist+=result.getInt(result.getColumnIndex("entryid"));
			// i is compared with the row count after incrementing, so a comma goes only between
			// items and none follows the last.
			if (++i<records) idlist+=",";

		}
		result.close();
		idlist+=")";

		deletesql+=idlist;
		DatabaseWrapper.update(db, deletesql);

		db.close();
		
		for (String filename:fileids) {
    		File cachefile = new File(serverContext.getExternalFilesDir(null), filename);
    		if (!(cachefile == null || !cachefile.exists())) {
    			cachefile.delete();
    		}
		}
    	return new JSONObject();
    }
    /**
     * Multipart form of delete: reads every part, keeps the value of the last "id" field, and
     * opens and closes file parts without reading them. The deletion then follows the JSON
     * version.
     */
    private synchronized JSONObject norrelioDeleteFile(FileItemIterator multiparts) throws IOException, JSONException, FileUploadException {
		String id=null;
	    
		if (multiparts!=null) {
		    while(multiparts.hasNext()){
		    	FileItemStream item=multiparts.next();
		    	String name=item.getFieldName();
		        InputStream istream=item.openStream();
		    	if(item.isFormField()){
			        
		    		String value=Streams.asString(istream);
		    		
		    		if (name.equals("id")) {
		    			id=value;
		    		}
			    }
		        
		        istream.close();
		    }
		}

		if (id!=null) {
			String sql = "DELETE FROM files WHERE id=" + DatabaseUtils.sqlEscapeString(id);
			SQLiteDatabase db = DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
    		DatabaseWrapper.update(db, sql);
    		db.close();

    		File cachefolder = serverContext.getExternalFilesDir(null);
    		File cachefile = new File(cachefolder, id);
    		if (!(cachefile == null || !cachefile.exists()) && isInsideFolder(cachefolder, cachefile)) {
    		    cachefile.delete();
    		}
		}
		return new JSONObject();
	}
	
	/**
	 * Lists records one page at a time. maxResults 10 and pageToken 20 give "SELECT * FROM  files
	 * LIMIT 10 OFFSET 20", and nextPageToken is 20 plus the rows returned, e.g. 30. An empty page
	 * gives an empty response with neither items nor nextPageToken.
	 */
	private JSONObject norrelioFindFile(JSONObject params) throws IOException, JSONException {
		JSONObject resp= new JSONObject();
		int pageToken=0;

		String sql="SELECT * FROM  files";

		if (getIntFromJSONObj(params, "maxResults")!=null) {
			int maxresult=getIntFromJSONObj(params, "maxResults");
			sql=sql+" LIMIT "+maxresult;
		}
		if (getIntFromJSONObj(params, "pageToken")!=null) {
			pageToken=getIntFromJSONObj(params, "pageToken");
			// SQLite takes OFFSET only after a LIMIT; LIMIT -1 sets no limit.
			sql=sql+(sql.contains(" LIMIT ")?"":" LIMIT -1")+" OFFSET "+pageToken;
		}
		
    	SQLiteDatabase db=DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);

		Cursor result=DatabaseWrapper.query(db, sql);
		int count=result.getCount();
		if (count>0) {
			JSONArray filearray= new JSONArray();
			while (result.moveToNext()) {
				JSONObject fileresource=new JSONObject();
				generateFileResource(fileresource, result);
				filearray.put(fileresource);				
			}
			resp.put("items", filearray);
			// The token counts rows actually returned, so after a short last page the next request
			// gets the empty response.
			resp.put("nextPageToken", (pageToken+count));
		}
		result.close();
		db.close();

		return resp;
	}
	
	/**
	 * Same listing with maxResults and pageToken sent as form fields; file parts are opened and
	 * closed unread. Integer.parseInt throws NumberFormatException on a non-numeric value, which
	 * leaves the method before the database is opened.
	 */
	private JSONObject norrelioFindFile(FileItemIterator multiparts) throws IOException, JSONException, FileUploadException {
		JSONObject resp= new JSONObject();
		int pageToken=0;

		String sql="SELECT * FROM  files";
		String limit=" LIMIT -1";
		String offset="";

		if (multiparts!=null) {
		    while(multiparts.hasNext()){
		    	FileItemStream item=multiparts.next();
		    	String name=item.getFieldName();
		        InputStream istream=item.openStream();
		    	if(item.isFormField()){
			        
		    		String value=Streams.asString(istream);
		    		
		    		// The clauses are appended after the fields, LIMIT before OFFSET as SQLite
		    		// expects, whatever order the fields arrive in. LIMIT -1 sets no limit.
		    		if (name.equals("maxResults")) {
		    			int maxresult=Integer.parseInt(value);
		    			limit=" LIMIT "+maxresult;
		    		}
		    		if (name.equals("pageToken")) {
		    			pageToken=Integer.parseInt(value);
		    			offset=" OFFSET "+pageToken;
		    		}
			    }
		        
		        istream.close();
		    }
		}
		// With neither field, the query is "LIMIT -1" with no offset and returns all rows.
		sql=sql+limit+offset;

    	SQLiteDatabase db=DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);

		Cursor result=DatabaseWrapper.query(db, sql);
		int count=result.getCount();
		if (count>0) {
			JSONArray filearray= new JSONArray();
			while (result.moveToNext()) {
				JSONObject fileresource=new JSONObject();
				generateFileResource(fileresource, result);
				filearray.put(fileresource);				
			}
			resp.put("items", filearray);
			resp.put("nextPageToken", (pageToken+count));
		}
		result.close();
		db.close();

		return resp;
	}
	
	/**
	 * Without multipart data, returns the stored record or a "Record not found" error. With it,
	 * resumes an upload: the record's size, transferred size and completed flag are read first,
	 * and the database is closed while the parts stream. A "seek" field sets where new content
	 * starts; etag and modifiedDate fields are read and ignored.
	 */
	private synchronized JSONObject norrelioFileByID(String id, FileItemIterator multiparts) 
			throws IOException, JSONException, FileUploadException {
		JSONObject fileresource= new JSONObject();

		String sql="SELECT * FROM files WHERE id="+DatabaseUtils.sqlEscapeString(id);

		if (multiparts==null) {
			SQLiteDatabase db=DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
			Cursor result=DatabaseWrapper.query(db, sql);
			if (result.getCount()>0) {
				result.moveToNext();
				generateFileResource(fileresource, result);
			} else {
				fileresource.put("error", "Record not found: "+id);
			}
			result.close();
			db.close();
		} else {
			SQLiteDatabase db=DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
			Cursor result=DatabaseWrapper.query(db, sql);
			if (result.getCount()>0) {
				// seek_long starts at 0 and a seek field only affects file parts that follow it;
				// without one, the file is truncated to empty before new data is appended.
				long seek_long=0;
				result.moveToNext();
				generateFileResource(fileresource, result);
				
				long filesize=result.getLong(result.getColumnIndex("fileSize"));
				long orig_transferredsize=result.getLong(result.getColumnIndex("transferredSize"));
				int orig_completed=result.getInt(result.getColumnIndex("completed"));
				result.close();
				db.close();
				
			    while(multiparts.hasNext()){
			    	FileItemStream item=multiparts.next();
			    	String name=item.getFieldName();
			        InputStream istream=item.openStream();
			    	if(item.isFormField()){
				        
			    		String value=Streams.asString(istream);
			    		if(name.equals("etag")) {
			    		} else if (name.equals("seek")) {
			    			seek_long=Long.parseLong(value);
			    			// Content may resume at any byte already stored but not past it: with
			    			// 600 bytes stored, seek 700 is refused.
			    			if (seek_long>orig_transferredsize) {
			    				fileresource=new JSONObject("{'error':'Seek over transfred size'}");
			    				break;
			    			}
			    		} else if (name.equals("modifiedDate")) {
			    			
			    		}
				    } else {
				    	File cachefile=new File(serverContext.getExternalFilesDir(null), id);
				    	int update_completed=0;
				    	
				    	// A record already marked complete accepts no more content.
				    	if (orig_completed>0) {
		    				fileresource=new JSONObject("{'error':'file has been transfered completly'}");
		    				break;
				    	}
				    	if (cachefile.exists()) {
					    	// Append mode writes at the file's end, so truncating to seek_long
					    	// first makes the new data start exactly there.
					    	FileOutputStream ostream=new FileOutputStream(cachefile, true);
							
				    		// resume the upload at the requested offset
				    		FileChannel channel = ostream.getChannel();
				    		channel.truncate(seek_long);
					    	
				    		try {
				    			// A failed copy is only logged; bytes written before the failure
				    			// stay and are counted below, so the client can resume from the
				    			// new length.
				    			Streams.copy(istream, ostream, false);
				    		}  catch (Exception e) {
				    			Log.e("File Servlet", "Transmitting interrupted!");
				    		} finally {
					    		channel.close();
					    		ostream.close();
				    		}
				    		// With fileSize 1000 and seek 500, sending 600 bytes gives length
				    		// 1100, cut to 1000 and marked complete; sending 300 bytes gives 800
				    		// and completed 0.
				    		long update_transferredsize=cachefile.length();
				    		if (update_transferredsize> filesize) {
						    	ostream=new FileOutputStream(cachefile, true);
						    	channel = ostream.getChannel();
						    	channel.truncate(filesize);
						    	channel.close();
						    	ostream.close();
						    	
						    	update_completed=1;
				    		} else if (update_transferredsize==filesize) {
				    			update_completed=1;
				    		}
				    		
				    		// transferredSize is stored as the length on disk after any
				    		// truncation, and the row is read back so the reply shows the updated
				    		// record.
				    		String updatesql="UPDATE files SET transferredSize= "+update_transferredsize+", completed="+update_completed+" WHERE id="+DatabaseUtils.sqlEscapeString(id);
				    		db=DatabaseWrapper.open(DatabaseWrapper.DBSelectUtils.sFileDBPath);
				    		DatabaseWrapper.update(db, updatesql);
				    		
				    		Cursor newresult=DatabaseWrapper.query(db, sql);
				    		newresult.moveToNext();
				    		generateFileResource(fileresource, newresult);
				    		newresult.close();
				    		db.close();
				    	} else {
				    		fileresource.put("error", "file not found: "+id);
				    	}
			    	}
			    	istream.close();
			    }
			} else {
				result.close();
				db.close();
				fileresource.put("error", "Record not found: "+id);
			}
		}
		
		
		return fileresource;
	}

	/**
	 * Only the token is checked; func is ignored, so every function accepts the same tokens.
	 */
	@Override
	public boolean verifyAccessToken(String func, String accesstoken) {
		IAuthenticationManager authmanager = (IAuthenticationManager) ManagerFactory.getMananger("AuthenticationManager");
	    return authmanager.verifyAccessToken(accesstoken);
	}

	@Override
	public void handleRequest(NorreLioRequest R)
			throws JSONException, IOException, Exception {

        String funcName = R.getFunc();
		if (!verifyAccessToken(funcName, R.access_token)) {
			R.reply(new JSONObject("{'error':'ACCESSVIOLATION'}"));
            return;
		}
        
		// For each function JSON parameters take precedence over multipart parts, and deleteAll
		// accepts JSON only.
		if (funcName.equals("new")) {
    		if (R.params != null) {
    			R.reply(norrelioNewFile(R.params));
    		} else if (R.fileitems != null) {
    			R.reply(norrelioNewFile(R.fileitems));
    		}
    		else {
    			R.reply(new JSONObject("{'error':'No Parameters'}"));
    		}
        } else if (funcName.equals("delete")) {
    		if (R.params != null) {
    			R.reply(norrelioDeleteFile(R.params));
    		} else if (R.fileitems != null) {
    			R.reply(norrelioDeleteFile(R.fileitems));
    		}
    		else {
    			R.reply(new JSONObject("{'error':'No Parameters'}"));
    		}
        } else if (funcName.equals("deleteAll")) {
    		if (R.params != null) {
    			R.reply(norrelioDeleteAllFile(R.params));
    		}
    		else {
    			R.reply(new JSONObject("{'error':'No Parameters'}"));
    		}
        } else if (funcName.equals("find")) {
    		if (R.params != null) {
    			R.reply(norrelioFindFile(R.params));
    		} else if (R.fileitems != null) {
    			R.reply(norrelioFindFile(R.fileitems));
    		}
    		else {
    			R.reply(new JSONObject("{'error':'No Parameters'}"));
    		}
        } else {
    		// any other function name is taken as a file id
	    	String id=funcName;
			// fileitems may be null here, which makes norrelioFileByID return the stored record
			// instead of accepting content.
			R.reply(norrelioFileByID(id, R.fileitems));
        }
	}
	
}

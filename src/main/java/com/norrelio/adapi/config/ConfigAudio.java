/*
 * Maps requested sound levels, given as a 0..1 ratio or as dB at or below full scale, onto volume
 * steps of the music stream. Setters store a pending step or mute flag under the write lock and
 * set m_istried. isValid and isDirty compare that pending state with the live stream volume, and
 * commit applies it through AudioManager. init must run first, since it creates the lock and the
 * AudioManager every other method uses.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigAudio {

	/**
	 * Full scale spans 60 dB: step maxindex is 0 dB, step 0 is -60 dB, and one step is 60/maxindex
	 * dB.
	 */
	private static final long DB_RANGE = 60;
	protected static Integer m_index = null;
	private static final String TAG = "ConfigAudio";
	/**
	 * Set by each setter and cleared only by commit, not by reset; while false, isValid is true
	 * and isDirty is false.
	 */
	private static boolean m_istried = false;
	private static Boolean m_ismute = null;
	
    protected static AudioManager m_audiomanager;
    protected static Context m_context;    
    protected static ReentrantReadWriteLock m_rwlock;
    
    protected static void readLock() {
        m_rwlock.readLock().lock();
    }

    protected static void readUnlock() {
        m_rwlock.readLock().unlock();
    }    
    
    
    protected static void writeLock() {
        m_rwlock.writeLock().lock();
    }

    protected static void writeUnlock() {
        m_rwlock.writeLock().unlock();
    }        
	
    
	/**
	 * isStreamMute is looked up by reflection, so a platform without it ends in the catch, and any
	 * failure reports not muted.
	 */
	private static boolean isMusicStreamMuted(){
		boolean ismuted = false;
		try {
  		
			Class<?> audiomgrclass = Class.forName("android.media.AudioManager");

			Method isstreammutedfunc;	

			isstreammutedfunc = audiomgrclass.getMethod("isStreamMute",int.class);

			if(m_audiomanager != null && isstreammutedfunc != null){
				Boolean ret = (Boolean)isstreammutedfunc.invoke(m_audiomanager, AudioManager.STREAM_MUSIC);
				if(ret != null){
					ismuted = ret;
				}
				else
           			Log.e(TAG, "invoke isStreamMute failed");
			}
			else
				Log.e(TAG, "get isStreamMute failed");
    	}catch(Exception e) {
       		Log.e(TAG, "get AudioManager failed");
       	}		
		
		return ismuted;
		
	}
	
    /**
     * With maxindex 15, dbunit is 4, so -20 dB gives round(40)/4 = step 10. The clamp sends -100
     * dB to 0 and +10 dB (17.5) to 15.
     */
    private static int getVolumeIndexFromDB(double db, int maxindex){
    	
    	
		double dbunit = (double) DB_RANGE / maxindex;
		    	
    	int index = (int) (Math.round(db + DB_RANGE) / dbunit);
    	
		if(index < 0)
			index = 0;
		else if(index > maxindex)
			index = maxindex;
    	
    	return index;
    }
    
    private static int getVolumeIndexFromRatio(double ratio, int maxindex){
    	
    	// Linear in dB: ratio 1 is 0 dB and 0.5 is -30 dB, which is step 7 of 15.
    	double db = ratio * DB_RANGE - DB_RANGE;
    	
    	int index = getVolumeIndexFromDB(db,maxindex);
    	
    	return index;

    }
    
    /**
     * Works in amplitude, not in the linear dB scale of getVolumeIndexFromRatio. With maxindex 15
     * a step is 4 dB, a factor of about 1.585, so index 13 gives about 0.398.
     */
    private static double getRatioFromVolumeIndex(int index, int maxindex){
    	
    	double ratio = 1;
    	// energy factor of one volume step
    	double minenergyrange = Math.pow(10, ((double) DB_RANGE/maxindex )/ 20.0);
    	if(index == 0)
    		ratio = 0;
    	else{
	    	for(int i=0; i<maxindex - index;i++){
	    		ratio /= minenergyrange;
	    	}
    	}
    	
    	return ratio;

    }    
	
    public static boolean init(Context c){
    	
    	
    	m_context = c;
    	m_rwlock = new ReentrantReadWriteLock();
    	
    	m_audiomanager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
    	
    	return true;
    }	

    /**
     * Drops the pending step and mute but keeps m_istried.
     */
    public static boolean reset(){
    	
    	writeLock();
    	
    	m_index = null;
    	m_ismute = null;
    	
    	writeUnlock();
    	
    	return true;
    }
    
    /**
     * Reports the live stream step, not the pending one, as a ratio string. On an exception the
     * lock is released and null is returned.
     */
    public static JSONArray export(){
    	try{
    		
    		
    		
    		writeLock();
    		
    		JSONArray arr = new JSONArray();
	        double ratio = getRatioFromVolumeIndex(m_audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC),
	        		m_audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	        
	        String ratiostr =ratio + "";
	        arr.put(new JSONObject().put("name", "hardware.audioOut.0.masterSoundLevel").put("value",ratiostr  ));
	        
	        writeUnlock();
	        
	    	return arr;
    	}catch(Exception e){
    		writeUnlock();
    		e.printStackTrace();
    	}
    	
    	return null;
    }
    
    public static boolean isValid(){
    	
    	// A ratio or dB value rejected as out of range still sets m_istried, so the state is
    	// invalid unless a step or mute was already pending.
    	boolean ret = !m_istried || (m_index !=null && m_index.intValue() >=0) || m_ismute != null;
    	
    	return ret;
    }
    
    public static boolean isDirty(){
		if(!m_istried)
			return false;
		
		if(m_index == null && m_ismute == null)
			return false;
		
		boolean isdirty = false;
		
		
		// A pending mute takes precedence, as in commit: it is applied exactly while the stream
		// volume is 0.
		if(m_index == null || m_index.intValue() != m_audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC))
			isdirty = true;
		
		if(m_ismute != null && m_ismute)
			isdirty = m_audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0;
		
		return isdirty;
    }
    
    /**
     * Pending values stay after commit; only m_istried is cleared, so isDirty is false until the
     * next setter call.
     */
    public static boolean commit(){
    	
    	writeLock();
    	
    	if(m_ismute != null && m_ismute)
    		m_audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, 
    				0,
    				AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
    	else
    		m_audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, 
    				m_index,
    				AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
    		
    	
    	m_istried = false;
    	
    	writeUnlock();
    	
    	return true;
    }	
	
	
    public static boolean setSoundLevelRatio(double ratio){    	
    	
    	writeLock();
    	
    	m_istried = true;
    	
    	if(ratio >= 0.0 && ratio<= 1.0){

    		m_index = getVolumeIndexFromRatio(ratio,m_audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        	
    	}
    	
    	writeUnlock();
	
		return true;
    }

    public static boolean setSoundLevelDB(double dbvalue){
    
    	writeLock();
    	
    	m_istried = true;
    	
    	// Positive dB values are ignored, like out-of-range ratios.
    	if(dbvalue <= 0){
    		m_index = getVolumeIndexFromDB(dbvalue,m_audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));  

    	}
    	
    	writeUnlock();
	
		return true;
    }

    public static boolean setMute(){
    	
    	writeLock();
    	
    	m_istried = true;
    	m_ismute = true;
    	
    	writeUnlock();
    	
    	return true;
    }	
    
	
}

/*
 * Holds one video-output configuration (mode, frequency and margin) and moves it between JSON
 * requests, system properties and JSON replies. parse(JSONObject) checks a request through
 * setFormat and setMargin; setFormat turns a format name into a mode and frequency pair.
 * fetchSystem reads the live values from the three properties, isDifferent compares them with this
 * object, and apply writes back only the non-null fields, and only when they differ. A field left
 * null by parsing means "keep the system value", so isDifferent and apply both skip it. getFormat
 * reverses the translation for replies and reads m_Mode, so callers need a mode set first, from
 * setFormat or from fetchSystem.
 */
package com.norrelio.adapi.servlet;

import android.util.Log;

import com.norrelio.android.ReflectionUtil;
import com.norrelio.json.JSONUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HardwareVideoOutSettings {
  private static final String TAG = "HardwareVideoOutSettings";
  private static final boolean DEBUG = true;
  /**
   * Start of the name keys in the name/value replies; the id and the field name follow it, giving
   * for example hardware.videoOut.0.format.
   */
  private static final String HARDWARE_DRIVER_PREFIX = "hardware.videoOut";
  /**
   * The three properties that fetchSystem reads and apply writes. The frequency is written with
   * the Hz suffix that setFormat appends, and isDifferent compares against that same form.
   */
  private static final String SYSTEM_PROPERTY_OUTPUT_MODE = "ubootenv.var.outputmode";
  private static final String SYSTEM_PROPERTY_OUTPUT_FREQUENCY = "ubootenv.var.defaulttvfrequency";
  private static final String SYSTEM_PROPERTY_SCREEN_MARGIN = "persist.norrelio.screenmargin";

  private static void Logd(String msg) {
    if (HardwareVideoOutSettings.DEBUG) {
      Log.d(HardwareVideoOutSettings.TAG, msg);
    }
  }

  private static void Loge(String msg) {
    Log.e(HardwareVideoOutSettings.TAG, msg);
  }

  /**
   * Return a current settings by parameter
   * @param id This value must be 0
   * @return A settings object
   * @throws IllegalArgumentException
   */
  public static HardwareVideoOutSettings fetchSystem(int id) throws IllegalArgumentException {
    Logd("fetchSystem( id = " + id + " )");
    // Only id 0 is accepted, and any other id is rejected before any property is read.
    if (id != 0) {
      throw new IllegalArgumentException("id is not supportd");
    }
    HardwareVideoOutSettings settings = new HardwareVideoOutSettings();
    settings.m_Id = id;
    // Property values are stored as read, without the checks that setFormat and setMargin apply to
    // request values.
    settings.m_Mode = ReflectionUtil.getSystemProperty(HardwareVideoOutSettings.SYSTEM_PROPERTY_OUTPUT_MODE);
    settings.m_Frequency = ReflectionUtil.getSystemProperty(HardwareVideoOutSettings.SYSTEM_PROPERTY_OUTPUT_FREQUENCY);
    settings.m_Margin = ReflectionUtil.getSystemProperty(HardwareVideoOutSettings.SYSTEM_PROPERTY_SCREEN_MARGIN);
    return settings;
  }

  /**
   * Parse an array of settings objects
   * @param json JSONArray type object
   * @return Return an array of HardwareVideoOutSettings array
   * @throws IllegalArgumentException
   */
  public static HardwareVideoOutSettings[] parse(JSONArray json) throws IllegalArgumentException {
    // An element that is not an object raises JSONException, which is rethrown as
    // IllegalArgumentException. An IllegalArgumentException from the per-object parse passes
    // through unchanged, so one bad element fails the whole array. An empty array gives an empty
    // result.
    ArrayList<HardwareVideoOutSettings> list = new ArrayList<HardwareVideoOutSettings>();
    try {
      for (int i = 0; i < json.length(); ++i) {
        list.add(HardwareVideoOutSettings.parse(json.getJSONObject(i)));
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException("JSON parsing error", e);
    }
    return list.toArray(new HardwareVideoOutSettings[list.size()]);
  }

  /**
   * parse an JSON object
   * @param json JSONObject type object
   * @return Return an HardwareVideoOutSettings
   * @throws IllegalArgumentException
   */
  public static HardwareVideoOutSettings parse(JSONObject json) throws IllegalArgumentException {
    Logd("parse: " + json.toString());
    // Only id is required. A null format or margin leaves that field null, so apply and
    // isDifferent ignore it.
    Integer id = JSONUtil.getInteger(json, "id");
    String format = JSONUtil.getString(json, "format");
    String margin = JSONUtil.getString(json, "margin");
    HardwareVideoOutSettings settings = new HardwareVideoOutSettings();
    if (id == null) {
      throw new IllegalArgumentException("id is not specified");
    }
    settings.setId(id.intValue());
    if (format != null) {
      settings.setFormat(format);
    }
    if (margin != null) {
      settings.setMargin(margin);
    }
    return settings;
  }

  private int m_Id;
  private String m_Mode = null;
  private String m_Frequency = null;
  private String m_Margin = null;

  public void setId(int id) {
    m_Id = id;
  }

  /**
   * Format strings are valid as below
   * "PANEL"         Use panel resolution
   * "CEA_720p60"    HD with CEA 720p60
   * "CEA_720p50"    HD with CEA 720p50
   * "CEA_720i60"    HD with CEA 720i60
   * "CEA_720i50"    HD with CEA 720i50
   * "CEA_1080p60"   HD with CEA 1080p60
   * "CEA_1080p50"   HD with CEA 1080p50
   * "CEA_1080i60"   HD with CEA 1080i60 (NTSC)
   * "CEA_1080i50"   HD with CEA 1080i50 (PAL)
   * 
   * Accepted format for the compatibility with older adApi
   * "NTSC_M"        SD with NTSC
   * "NTSC"          SD with NTSC
   * "PAL_BG"        SD with PAL
   * "PAL"           SD with PAl
   *
   * @param format
   * @exception IllegalArgumentException
   */
  public void setFormat(String format) throws IllegalArgumentException {
    // The patterns below test this upper-cased copy, so matching ignores case; for example,
    // "cea_720p60" is accepted.
    String formatupper = format.toUpperCase();
    // This must know default frequency if you change default frequency on a driver side.
    String mode = null;
    String frequency =  null;

    if (formatupper.matches("^CEA_(720|1080)[IP](50|60)$")) {
      String postfix = formatupper.split("_")[1];
      // The pattern lets postfix hold exactly one P or I, so one of these branches always sets
      // both values.
      if (postfix.contains("P")) {
        mode = postfix.substring(0, postfix.lastIndexOf("P") + 1).toLowerCase();
        frequency = postfix.substring(postfix.lastIndexOf("P") + 1);
      } else if (postfix.contains("I")) {
        mode = postfix.substring(0, postfix.lastIndexOf("I") + 1).toLowerCase();
        frequency = postfix.substring(postfix.lastIndexOf("I") + 1);
      }
    } else if (formatupper.equals("PANEL")) {
      mode = "panel";
      // PANEL always gets the fixed frequency 50.
      frequency = "50";
    } else if (formatupper.matches("^NTSC(_M)?$")) {
      mode = "480i";
      frequency = "60";
    } else if (formatupper.matches("^PAL(_BG)?$")) {
      mode = "576i";
      frequency = "50";
    }

    // An unmatched format leaves both values null. The fields are assigned only after this check,
    // so a rejected format leaves the old settings unchanged.
    if (mode == null || frequency == null) {
      Loge("Value of format, \"" + format + "\" is invalid");
      throw new IllegalArgumentException("Value of \"format\" is invalid");
    }

    m_Mode = mode;
    // The suffix matches the form apply writes and getFormat strips, so 60 is stored as 60Hz.
    m_Frequency = frequency + "Hz";
  }

  /**
   * Set margin
   * Format strings are valid as below
   *   Where, you set non pixel value (e.g. percentage), then you have correspond value
   *   "(Number)" Set to same value on 4 positions
   *   "(Number) (Number)" Set first value to top and bottom (1st, 3rd), second value to right and left (2nd, 4th)
   *   "(Number) (Number) (Number)" Set first value to top (1st), second value to right and left (2nd, 4th), and
   *     third value to bottom (3rd)
   *   "(Number) (Number) (Number) (Number)" Set values to top (1st), right (2nd), bottom (3rd), and left (4th)
   * @param margin
   * @exception IllegalArgumentException
   */
  public void setMargin(String margin) throws IllegalArgumentException {
    // Each pattern accepts one to four non-negative integers separated by single spaces, all in
    // one unit: bare numbers, all with %, or all with px. Mixed units, extra spaces and signs
    // fail. A match is stored word for word.
    String[] regex = {
        "^\\d+( \\d+( \\d+( \\d+)?)?)?$",          // Pixel value
        "^\\d+%( \\d+%( \\d+%( \\d+%)?)?)?$",      // Percentage value
        "^\\d+px( \\d+px( \\d+px( \\d+px)?)?)?$"   // More explicitly pixel value
    };
    boolean matched = false;
    // The loop stops at the first pattern that matches; all that matters is whether any pattern
    // matched.
    for (String rule : regex) {
      if (margin.matches(rule)) {
        matched = true;
        break;
      }
    }
    if (!matched) {
      Loge("Value of margin, \"" + margin + "\" is invalid");
      throw new IllegalArgumentException("Value of \"margin\" is invalid");
    }
    m_Margin = margin;
  }

  /**
   * Return boolean value that detected differences between myself settings and system settings
   * @return 'true' is that detected difference between myself and system settings.
   *         'false' is not different myself settings from current system settings
   */
  public boolean isDifferent() {
    // The live properties are read again on every call. A null field counts as equal, so an object
    // with all fields null is never different. Example: mode 720p, frequency 60Hz and a null
    // margin, compared with a system at 720p and 50Hz, returns true because the frequencies
    // differ.
    HardwareVideoOutSettings system = HardwareVideoOutSettings.fetchSystem(0);
    Logd("isDifferent(): \"" + m_Mode + "\"?=" + system.m_Mode + ", \"" + m_Frequency + "\"?=" + system.m_Frequency + ", \"" + m_Margin + "\"?=" + system.m_Margin);
    return !((m_Mode == null || m_Mode.equals(system.m_Mode)) && (m_Frequency == null || m_Frequency.equals(system.m_Frequency)) && (m_Margin == null || m_Margin.equals(system.m_Margin)));
  }

  /**
   * Return id.
   * @return int type value
   */
  public int getId() {
    return m_Id;
  }

  /**
   * Return current format. 
   * The format corresponds that is written on setFormat(String format) argument
   * @return String type format
   */
  public String getFormat() {
    String frequency = m_Frequency;
    String format;
    // A missing or empty frequency falls back to 60Hz only while the name is built; the field
    // itself stays as it is.
    if (frequency == null || "".equals(frequency)) {
      frequency = "60Hz";
    }
    if (m_Mode.equals("480i")) {
      format = "NTSC";
    } else if (m_Mode.equals("576i")) {
      format = "PAL";
    } else if (m_Mode.equals("panel")) {
      format = "PANEL";
    } else {
      // The CEA name is rebuilt by cutting off Hz, so mode 720p with 60Hz gives CEA_720p60. The
      // mode keeps its lower-case p or i, so the case differs from the upper-case names in the
      // setFormat list.
      format = "CEA_" + m_Mode + frequency.substring(0, frequency.lastIndexOf("Hz"));
    }
    return format;
  }

  /**
   * Return four values by separated space (" ")
   * @return String format value
   */
  public String getMargin() {
    return m_Margin;
  }

  /**
   * Return format that is encapsulated in key-value object
   * { "name" : "hardware.videoOut.0.format",
   *   "value" : Current settings }
   */
  public JSONObject getFormatJSONbyNameValue() throws JSONException {
    JSONObject json = new JSONObject();
    // The key is built from getId, so an object with id 0 gives hardware.videoOut.0.format.
    json.put("name", HardwareVideoOutSettings.HARDWARE_DRIVER_PREFIX + "." + this.getId() + ".format");
    json.put("value", this.getFormat());
    return json;
  }

  /*
   * Return margin that is encapsulated in key-value object
   * { "name" : "hardware.videoOut.0.margin",
   *   "value" : Current settings }
   */
  public JSONObject getMarginJSONbyNameValue() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("name", HardwareVideoOutSettings.HARDWARE_DRIVER_PREFIX + "." + this.getId() + ".margin");
    json.put("value", this.getMargin());
    return json;
  }

  /**
   * Apply settings to system
   * @return No return value
   */
  public void apply() {
    /* Make sure that only the property is different */
    if (this.isDifferent()) {
      /* Setting in real driver */
      Logd("apply()");
      /* Change Property */
      if (m_Mode != null) {
        // isDifferent has just read the properties again. Each non-null field is written on its
        // own, so an object that carries only a margin changes only the margin property.
        ReflectionUtil.setSystemProperty(HardwareVideoOutSettings.SYSTEM_PROPERTY_OUTPUT_MODE, m_Mode);
      }
      if (m_Frequency != null) {
        ReflectionUtil.setSystemProperty(HardwareVideoOutSettings.SYSTEM_PROPERTY_OUTPUT_FREQUENCY, m_Frequency);
      }
      if (m_Margin != null) {
        ReflectionUtil.setSystemProperty(HardwareVideoOutSettings.SYSTEM_PROPERTY_SCREEN_MARGIN, m_Margin);
      }
    }
  }

  public JSONArray toJSON() throws JSONException {
    Logd("toJSON()");
    JSONArray js_array = new JSONArray();
    // The array always holds a single element whose id is 0, whatever m_Id is. The name/value
    // methods use getId instead. The element is added before it is filled; the array holds that
    // same object, so the later puts show in the result.
    JSONObject id0 = new JSONObject();
    js_array.put(id0);
    id0.put("id", 0);
    id0.put("format", this.getFormat());
    id0.put("margin", this.getMargin());
    return js_array;
  }
}

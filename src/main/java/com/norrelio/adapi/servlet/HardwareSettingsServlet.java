/*
 * Serves the hardware endpoints audioOut, videoOut, display and serial, routing each request by
 * function name and HTTP method. Audio and video requests go straight to ConfigAudio and
 * HardwareVideoOutSettings. Serial settings are kept as JSON strings in private shared
 * preferences. Display requests become Messages to a bound driver manager service. A dedicated
 * looper thread owns the Handler, which runs every Messenger send, reply callback and timeout
 * step, while request threads block on Wait objects until a reply, a timeout or an exception
 * resolves them.
 */
package com.norrelio.adapi.servlet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.norrelio.adapi.config.ConfigAudio;
import com.norrelio.json.JSONUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HardwareSettingsServlet extends AdapiServlet {
	private static final String LOG_TAG = "HardwareSettingsServlet";

	/**
	 * Milliseconds a display GET or POST waits for all driver manager replies before it fails with
	 * a time-out ServletException.
	 */
	private static final long QUERY_TIMEOUT = 10000;

	/**
	 * Milliseconds after bindService succeeds before a missing onServiceConnected counts as a
	 * failed bind; also the delay before each rebind attempt.
	 */
	private static final long BIND_TIMEOUT = 1000;

	private static final String DEFAULT_SERIAL_DRIVER_PACKAGE = "com.norrelio.driver";

	/**
	 * Each reply code is its request code with the top bit set, e.g. 0x00020001 becomes
	 * 0x80020001; newReplyHandler maps a reply back to its request code to rebuild the callback
	 * key.
	 */
	private static final int MSG_INIT = 1;
	private static final int MSG_BIND_DRIVER = 2;
	private static final int MSG_LIST_IDS_BY_TYPE = 0x00010001;
	private static final int MSG_LIST_IDS_BY_TYPE_REPLY = 0x80010001;
	private static final int MSG_QUERY_GET = 0x00020001;
	private static final int MSG_QUERY_GET_REPLY = 0x80020001;
	private static final int MSG_QUERY_POST = 0x00020002;
	private static final int MSG_QUERY_POST_REPLY = 0x80020002;
	private static final String DRIVER_MANAGER_ACTION = "com.norrelio.adapi.android.action.startDriverManagerService";
	private static final String DRIVER_MANAGER_PACKAGE = "com.norrelio.driver";
	private static final String DRIVER_MANAGER_CLASS = "com.norrelio.driverManager.DriverManagerService";
	/**
	 * Hardware type sent as arg1 of display queries; the driver manager echoes it back in the
	 * reply's arg1.
	 */
	private static final int TYPE_DISPLAY = 1;

	/**
	 * Shared zero-length id list used when a list reply has no Bundle, so the per-id loop runs
	 * zero times.
	 */
	private final static int[] EMPTY_INT_ARRAY = new int[0];

	/**
	 * One-shot result handed from the handler thread to a blocked request thread. The state leaves
	 * WAITING at most once for setReady and setThrowable, since both check for WAITING first.
	 * Every setter is posted to the handler, so setters run one at a time on the looper thread,
	 * and waitReady sleeps on this object's monitor until one of them calls notifyAll.
	 */
	private abstract class Wait<T> {

		private final static int WAITING = 0;
		private final static int READY = 1;
		private final static int TIMEOUT = 2;
		private final static int EXCEPTION = 3;

		/**
		 * Guarded by this Wait's monitor; it is changed only on the handler thread.
		 */
		private int state = WAITING;
		private T retValue = null;
		private Throwable throwable = null;
		private Runnable timeoutRunnable = null;

		private synchronized boolean isWaiting() {
			return state == WAITING;
		}

		/**
		 * Registers the wait in waitsWithTimeout so retryConnect can fail it if the service drops,
		 * then schedules the timer. This step is posted too, so if setReady was posted first, the
		 * state is no longer WAITING and no timer is scheduled.
		 */
		private void setTimeout(final long timeoutInMillis, final Runnable timeoutCallback) {
			handler.post(new Runnable() {
				public void run() {
					if (state == WAITING) {
						waitsWithTimeout.add(Wait.this);
						timeoutRunnable = new Runnable() {
							public void run() {
								synchronized (Wait.this) {
									// The timer sets TIMEOUT without checking the state, so only
									// removing it in setReady or setThrowable keeps a finished
									// result from being overwritten.
									state = TIMEOUT;
									waitsWithTimeout.remove(Wait.this);
									// The callback runs under the lock and before the waiter
									// wakes, so pending reply callbacks are removed before the
									// request thread throws.
									if (timeoutCallback != null) timeoutCallback.run();
									// Calls Object.notifyAll on the Wait instance, which is the
									// monitor that waitReady waits on.
									Wait.super.notifyAll();
								}
							}
						};
						handler.postDelayed(timeoutRunnable, timeoutInMillis);
					}
				}
			});
		}

		/**
		 * Stores the result and cancels the timer, then wakes the waiter; a value arriving after a
		 * timeout or an exception is dropped.
		 */
		private void setReady(final T rv) {
			handler.post(new Runnable() {
				public void run() {
					synchronized (Wait.this) {
						if (state == WAITING) {
							state = READY;
							retValue = rv;
							waitsWithTimeout.remove(Wait.this);
							if (timeoutRunnable != null) {
								handler.removeCallbacks(timeoutRunnable);
							}
							Wait.super.notifyAll();
						}
					}
				}
			});
		}

		/**
		 * Same path as setReady, but getReturnValue later rethrows the Throwable wrapped in a
		 * ServletException.
		 */
		private void setThrowable(final Throwable t) {
			handler.post(new Runnable() {
				public void run() {
					synchronized (Wait.this) {
						if (state == WAITING) {
							state = EXCEPTION;
							throwable = t;
							waitsWithTimeout.remove(Wait.this);
							if (timeoutRunnable != null) {
								handler.removeCallbacks(timeoutRunnable);
							}
							Wait.super.notifyAll();
						}
					}
				}
			});
		}

		/**
		 * The loop covers spurious wakeups, and interrupts are swallowed, so the method returns
		 * only once the state has changed. It must never run on the handler thread: the setters
		 * need that thread, so calling it there blocks forever.
		 */
		private synchronized void waitReady() {
			while (state == WAITING) {
				try {
					super.wait();
				} catch (InterruptedException e) {
					/* Continue the loop, do nothing */
				}
			}
		}

		/**
		 * TIMEOUT and EXCEPTION become ServletExceptions; READY returns the stored value, which
		 * may be null; a still-waiting state returns null.
		 */
		private synchronized T getReturnValue() throws ServletException {
			switch (state) {
			case TIMEOUT:
				throw new ServletException("Time out occurs");
			case EXCEPTION:
				throw new ServletException(throwable);
			case READY:
				return retValue;
			default:
				return null;
			}
		}
	}

	/**
	 * Invoked on the handler thread with the reply's Bundle, which may be null.
	 */
	private static interface IReplyCallback {
		public abstract void onReply(Bundle data);
	}

	/**
	 * Waits whose timer is armed; they are added and removed only on the handler thread, and
	 * retryConnect fails all of them when the binding is reset.
	 */
	private final Set<Wait> waitsWithTimeout = Sets.newHashSet();
	/**
	 * Keys are lists of [request code, hardware type, hardware id]. Concurrent requests for the
	 * same hardware share a key, and the linked multimap keeps their registration order for
	 * handleMsgReply.
	 */
	private final Multimap<Object, IReplyCallback> pendingReplyCallbacks = LinkedHashMultimap.create();

	private Handler handler = null;
	private Messenger replyMessenger = null;
	/**
	 * Null while no service is connected; sendMessageToManager then throws IllegalStateException.
	 */
	private Messenger managerMessenger = null;
	private SharedPreferences sharedPreferences = null;

	@Override
	public final void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Stores serial port settings under keys of the form "serial<id>".
		sharedPreferences = super.serverContext.getSharedPreferences("adapi_hardware_settings", Context.MODE_PRIVATE);
		// Binding must come first: it creates the handler that initSerialPorts posts to, and it
		// sets managerMessenger when the first connection succeeds.
		initServiceBinding();
		initSerialPorts();
	}

	/**
	 * Starts a thread that prepares a Looper, creates the handler, posts the binding runnable and
	 * then loops. The caller blocks on wait until the first attempt connects, fails to bind, times
	 * out or throws. Later attempts call setReady on the already finished wait, which has no
	 * effect. Init never reads wait's result, so init goes on even if no connection was made.
	 */
	private void initServiceBinding() {
		final Wait wait = new Wait() {
		};
		new Thread() {
			public final void run() {
				// Looper.prepare must run before the Handler is built, because the no-argument
				// Handler constructor attaches to the current thread's looper.
				Looper.prepare();
				try {
					handler = newReplyHandler();
					replyMessenger = new Messenger(handler);
					final Intent intent = new Intent(DRIVER_MANAGER_ACTION);
					intent.setClassName(DRIVER_MANAGER_PACKAGE, DRIVER_MANAGER_CLASS);
					// retryConnect posts this same runnable again, so its connection field carries
					// over between attempts.
					handler.post(new Runnable() {
						private ServiceConnection connection = null;

						// Fails every timed wait with IllegalStateException so blocked requests
						// end with a ServletException. It drops all pending callbacks so late
						// replies find nothing, unbinds, then schedules one new attempt after
						// BIND_TIMEOUT. removeCallbacks first means at most one attempt is queued.
						private void retryConnect() {
							for (Wait waitWithTimeout : waitsWithTimeout) {
								// setThrowable only posts, so the set is not changed while this
								// loop iterates over it.
								waitWithTimeout.setThrowable(new IllegalStateException());
							}
							waitsWithTimeout.clear();
							pendingReplyCallbacks.clear();
							managerMessenger = null;
							// The old binding is released before the runnable binds again.
							if (connection != null) {
								serverContext.unbindService(connection);
								connection = null;
							}
							handler.removeCallbacks(this);
							handler.postDelayed(this, BIND_TIMEOUT);
						}

						public void run() {
							// Used only to time the connection callback: setReady in
							// onServiceConnected cancels the bind timer.
							final Wait bindWait = new Wait() {
							};
							// connection is assigned inside the call, so retryConnect can unbind
							// it even when bindService returns false.
							boolean success = serverContext.bindService(intent, connection = new ServiceConnection() {
								public final void onServiceConnected(ComponentName name, IBinder service) {
									Log.i(LOG_TAG, "Start initialization DriverManagerService");
									managerMessenger = new Messenger(service);
									try {
										// A failed MSG_INIT is only logged; the connection still
										// counts as ready and queries can be sent.
										managerMessenger.send(Message.obtain(null, MSG_INIT));
									} catch (RemoteException e) {
										Log.e(LOG_TAG, "Exception occurs while sending MSG_INIT to DriverManagerService", e);
									}
									// wait releases init on the first success; bindWait cancels
									// the bind timer for this attempt.
									wait.setReady(null);
									bindWait.setReady(null);
								}

								public final void onServiceDisconnected(ComponentName name) {
									Log.wtf(LOG_TAG, "DriverManagerService has been disconnected, retry connection again");
									// This runs on the main thread; the callback state belongs to the looper thread.
									handler.post(new Runnable() {
										public void run() {
											retryConnect();
										}
									});
								}
							}, Context.BIND_AUTO_CREATE);
							if (!success) {
								Log.wtf(LOG_TAG, "Failed to bind to DriverManagerService, retry again");
								// wait is released so init is not left blocked while rebinding
								// goes on in the background.
								wait.setReady(null);
								retryConnect();
								return;
							}
							Log.i(LOG_TAG, "Bound to DriverManagerService");
							// onServiceConnected posts from the main thread; if that setReady runs
							// before this timer is armed, setTimeout sees READY and schedules
							// nothing.
							bindWait.setTimeout(BIND_TIMEOUT, new Runnable() {
								public void run() {
									Log.wtf(LOG_TAG, "Timeout occurs while binding to DriverManagerService, retry again");
									wait.setReady(null);
									retryConnect();
								}
							});
						}
					});
				} catch (Throwable t) {
					Log.wtf(LOG_TAG, "Exception occurs while binding to DriverManagerService", t);
					wait.setThrowable(t);
				}
				// Runs the message loop so the handler serves every later post and reply; nothing
				// here asks the looper to quit.
				Looper.loop();
			}
		}.start();
		wait.waitReady();
	}

	/**
	 * On the handler thread, sends one MSG_BIND_DRIVER with package, class and options for each
	 * valid stored serial setting. It does nothing when no service is connected. It waits for no
	 * reply, only until every send has been tried; the stored settings are read only here, during
	 * init.
	 */
	private void initSerialPorts() {
		final Wait wait = new Wait() {
		};
		handler.post(new Runnable() {
			public void run() {
				try {
					if (managerMessenger != null) {
						Map<String, ?> allSerials = sharedPreferences.getAll();
						for (Map.Entry<String, ?> entry : allSerials.entrySet()) {
							SerialSettings settings = retrieveSerialSettings(entry.getKey(), entry.getValue());
							if (settings == null) continue;
							// Driver strings and what they become: "pkg/.Cls" or "pkg/Cls" gives
							// class pkg.Cls in pkg. "pkg/a.b.Cls" is kept as is. ".Cls" or "Cls"
							// falls back to com.norrelio.driver.Cls. "a.b.Cls" gives package a.b.
							String[] pkgClass = settings.driver.split("/");
							// split drops trailing empty strings, so only a driver made of slashes
							// alone, such as "//", yields zero parts.
							if (pkgClass.length < 1) continue;
							String driverPackage;
							String driverClass;
							// Parts after the second are ignored: "a/b/c" gives package a and
							// class a.b.
							if (pkgClass.length >= 2) {
								driverPackage = pkgClass[0].trim();
								driverClass = pkgClass[1].trim();
								if (driverClass.startsWith(".")) {
									driverClass = driverPackage + driverClass;
								} else if (!driverClass.contains(".")) {
									driverClass = driverPackage + "." + driverClass;
								}
							} else {
								String className = pkgClass[0].trim();
								if (className.startsWith(".")) {
									driverPackage = DEFAULT_SERIAL_DRIVER_PACKAGE;
									driverClass = DEFAULT_SERIAL_DRIVER_PACKAGE + className;
								} else if (!className.contains(".")) {
									driverPackage = DEFAULT_SERIAL_DRIVER_PACKAGE;
									driverClass = DEFAULT_SERIAL_DRIVER_PACKAGE + "." + className;
								} else {
									// The contains check above means pos is always at least zero
									// here.
									int pos = className.lastIndexOf(".");
									driverPackage = (pos >= 0) ? className.substring(0, pos) : className;
									driverClass = className;
								}

							}
							Bundle data = new Bundle();
							data.putString("driverPackage", driverPackage);
							data.putString("driverClass", driverClass);
							data.putBundle("options", settings.options);
							Message msg = Message.obtain(null, MSG_BIND_DRIVER);
							msg.setData(data);
							try {
								// A failed send is logged and the loop goes on with the next port.
								managerMessenger.send(msg);
							} catch (RemoteException e) {
								Log.e(LOG_TAG, "Exception occurs while sending MSG_BIND_DRIVER(" + driverPackage + "/" + driverClass + ") to DriverManagerService", e);
							}
						}
					}
					wait.setReady(null);
				} catch (Throwable t) {
					Log.wtf(LOG_TAG, "Exception occurs while binding to serial drivers", t);
					wait.setThrowable(t);
				}
			}
		});
		wait.waitReady();
	}
	
	/**
	 * Reply with the current master sound level of audio output 0
	 * 
	 * @param R
	 *            the request to reply to
	 * @throws ServletException
	 * @throws JSONException
	 */
	private void replyAudioOut(NorreLioRequest R) throws ServletException, JSONException {
		JSONArray soundlevelarr = ConfigAudio.export();
		// ConfigAudio.export must return at least one object with a "value" field, or
		// getJSONObject or getString throws JSONException.
		String mastersoundlevel = soundlevelarr.getJSONObject(0).getString("value");
		R.reply(new JSONArray().put((new JSONObject()).put("id", 0).put("masterSoundLevel", mastersoundlevel)));
	}
	
	/**
	 * Reply with the current settings of video output 0
	 * 
	 * @param R
	 *            the request to reply to
	 * @throws ServletException
	 * @throws JSONException
	 */
	private void replyVideoOut(NorreLioRequest R) throws ServletException, JSONException {
		R.reply(HardwareVideoOutSettings.fetchSystem(0).toJSON());
	}
	
	/**
	 * Dispatches each GET/POST request to the handler of its function
	 * 
	 * @param R
	 *            the request to handle
	 * @throws Exception
	 */
	public final void handleRequest(NorreLioRequest R) throws Exception {
		String funcName = R.getFunc();
		String method = R.request.getMethod();
		try {
			if (funcName.equals("audioOut")) {
				if (method.equals("GET")) {
					handleRequestAudioOutGet(R);
				} else if (method.equals("POST")) {
					handleRequestAudioOutPost(R);
				} else {
					throw new ServletException("Method " + method + " not supported.");
				}
			} else if (funcName.equals("videoOut")) {
				if (method.equals("GET")) {
					handleRequestVideoOutGet(R);
				} else if (method.equals("POST")) {
					handleRequestVideoOutPost(R);
				} else {
					throw new ServletException("Method " + method + " not supported.");
				}
			} else if (funcName.equals("display")) {
				if (method.equals("GET")) {
					handleRequestGet(R, TYPE_DISPLAY, displayGetCallback);
				} else if (method.equals("POST")) {
					handleRequestDisplayPost(R);
				} else {
					throw new ServletException("Method " + method + " not supported.");
				}
			} else if (funcName.equals("serial")) {
				if (method.equals("GET")) {
					handleRequestSerialGet(R);
				} else if (method.equals("POST")) {
					handleRequestSerialPost(R);
				} else {
					throw new ServletException("Method " + method + " not supported.");
				}
			} else {
				throw new ServletException(funcName + " not supported.");
			}
		} catch (Exception e) {
			throw e;
		} catch (Throwable t) {
			throw new ServletException(t);
		}
	}

	private void handleRequestAudioOutGet(final NorreLioRequest R) throws ServletException, JSONException {
		replyAudioOut(R);
	}
	
	private void handleRequestAudioOutPost(final NorreLioRequest R) throws ServletException, JSONException {		
		Integer hardwareId = super.getIntFromJSONObj(R.params, "id");
		String mastersoundlevel = super.getStringFromJSONObj(R.params, "masterSoundLevel");
		// Null when evalOnly is absent, which the code below treats as a committing request.
		Boolean evalonly = super.getBooleanFromJSONObj(R.params, "evalOnly");
		
		if (hardwareId == null) {
			R.reply(buildJSONError("id is not specified"));
		} 
		else if (mastersoundlevel == null) {
			R.reply(buildJSONError("mastersoundlevel is not specified"));
		} else {
			/* Parse the input of masterSoundLevel, could be 
			 * mute, dB, %, ratio(0.0-1.0)
			 */
			try {
				ConfigAudio.reset();
				// Examples: "-10dB" parses the text before the first "dB" as -10.0; "50%" becomes
				// 50/100 = 0.5; "0.3" is taken as a ratio; "MUTE" matches in any case. Any parse
				// failure is caught below and answered with "data is not valid".
				if (mastersoundlevel.toLowerCase().equals("mute"))
					ConfigAudio.setMute();
				else if (mastersoundlevel.contains("dB")) {
					String parsedlevel = mastersoundlevel.substring(0, mastersoundlevel.indexOf("dB"));
					ConfigAudio.setSoundLevelDB(Double.parseDouble(parsedlevel));
				} else if (mastersoundlevel.contains("%")) {
					String parsedlevel = mastersoundlevel.substring(0, mastersoundlevel.lastIndexOf('%'));
					ConfigAudio.setSoundLevelRatio((Double.parseDouble(parsedlevel) / 100.0));
				} else {
					ConfigAudio.setSoundLevelRatio(Double.parseDouble(mastersoundlevel));
				}
				if (!ConfigAudio.isValid()) {
					R.reply(buildJSONError("data is not valid"));
					return;
				}
				// Commits when evalOnly is absent or false; evalOnly true only validates.
				if (evalonly == null || !evalonly)
					ConfigAudio.commit();
			} catch (Exception e) {
				R.reply(buildJSONError("data is not valid"));
				return;
			}

			// Only an explicit evalOnly of false takes this branch, replying with id "0" and key
			// "mastersoundlevel"; an absent or true evalOnly replies through replyAudioOut with
			// numeric id 0 and key "masterSoundLevel".
			if (evalonly != null && !evalonly) {
				/* Check the real masterSoundLevel */
				JSONArray soundlevelarr = ConfigAudio.export();
				String realmastersoundlevel = soundlevelarr.getJSONObject(0).getString("value");
				JSONObject responseobj = (new JSONObject()).put("id", "0").put("mastersoundlevel", realmastersoundlevel);
				R.reply((new JSONArray()).put(responseobj));
			} else
				replyAudioOut(R);
		}
	}

	private void handleRequestVideoOutGet(final NorreLioRequest R) throws ServletException, JSONException {
		replyVideoOut(R);
	}

	private void handleRequestVideoOutPost(final NorreLioRequest R) throws ServletException, JSONException {
		// evalOnly defaults to false; parse reports bad input as IllegalArgumentException, whose
		// message becomes the error reply.
		boolean evalonly = JSONUtil.getBoolean(R.params, "evalOnly", false);
		HardwareVideoOutSettings vout;
		try {
			vout = HardwareVideoOutSettings.parse(R.params);
			if (!evalonly)
				vout.apply();
		} catch (IllegalArgumentException e) {
			R.reply(buildJSONError(e.getMessage()));
			return;
		}
		// The reply reads the system's current settings again, so an eval-only request shows the
		// unchanged state, not the parsed values.
		replyVideoOut(R);
	}

	/**
	 * Converts a driver reply Bundle into JSON for display GET and POST; a key is copied only if
	 * it is present with the expected type, so missing or wrongly typed values are left out, not
	 * written as null.
	 */
	private static final IQueryGetCallback displayGetCallback = new IQueryGetCallback() {
		public final JSONObject translate(int hardwareType, int hardwareId, Bundle data) throws JSONException {
			JSONObject jo = new JSONObject();
			jo.put("id", hardwareId);
			setStringFromBundleToJSONObj(data, "modelName", jo, "modelName");
			setStringFromBundleToJSONObj(data, "vendorId", jo, "vendorId");
			setStringFromBundleToJSONObj(data, "productId", jo, "productId");
			setStringFromBundleToJSONObj(data, "serialNumber", jo, "serialNumber");
			setStringFromBundleToJSONObj(data, "version", jo, "version");
			setDoubleArrayFromBundleToJSONObj(data, "temperatures", jo, "temperatures");
			setStringFromBundleToJSONObj(data, "diagnosis", jo, "diagnosis");
			setStringFromBundleToJSONObj(data, "power", jo, "power");
			setStringFromBundleToJSONObj(data, "input", jo, "input");
			setDoubleFromBundleToJSONObj(data, "brightness", jo, "brightness");
			setDoubleFromBundleToJSONObj(data, "soundLevel", jo, "soundLevel");
			setBooleanFromBundleToJSONObj(data, "mute", jo, "mute");
			setBooleanFromBundleToJSONObj(data, "screenSaver", jo, "screenSaver");
			return jo;
		}
	};

	private static void setStringFromBundleToJSONObj(Bundle data, String dataField, JSONObject jo, String jsonField) throws JSONException {
		String value = data.getString(dataField);
		if (value != null) {
			jo.put(jsonField, value);
		}
	}

	/**
	 * Checked with instanceof, so a value stored under another type, such as an Integer, is
	 * skipped.
	 */
	private static void setBooleanFromBundleToJSONObj(Bundle data, String dataField, JSONObject jo, String jsonField) throws JSONException {
		Object value = data.get(dataField);
		if (value instanceof Boolean) {
			jo.put(jsonField, value);
		}
	}

	private static void setDoubleFromBundleToJSONObj(Bundle data, String dataField, JSONObject jo, String jsonField) throws JSONException {
		Object value = data.get(dataField);
		if (value instanceof Double) {
			jo.put(jsonField, value);
		}
	}

	/**
	 * Copies a double[] value element by element into a JSON array, keeping the order.
	 */
	private static void setDoubleArrayFromBundleToJSONObj(Bundle data, String dataField, JSONObject jo, String jsonField) throws JSONException {
		Object value = data.get(dataField);
		if (value instanceof double[]) {
			JSONArray ja = new JSONArray();
			for (double elem : (double[]) value) {
				ja.put(elem);
			}
			jo.put(jsonField, ja);
		}
	}

	/**
	 * Forwards only the fields present in the request, including evalOnly, to the driver; the
	 * reply is translated the same way as a GET result.
	 */
	private void handleRequestDisplayPost(final NorreLioRequest R) throws ServletException, JSONException {
		Bundle params = new Bundle();
		setStringFromJSONObjToBundle(R.params, "power", params, "power");
		setStringFromJSONObjToBundle(R.params, "input", params, "input");
		setLevelFromJSONObjToBundle(R.params, "brightness", params, "brightness");
		setLevelFromJSONObjToBundle(R.params, "soundLevel", params, "soundLevel");
		setBooleanFromJSONObjToBundle(R.params, "mute", params, "mute");
		setBooleanFromJSONObjToBundle(R.params, "screenSaver", params, "screenSaver");
		setBooleanFromJSONObjToBundle(R.params, "evalOnly", params, "evalOnly");

		Integer hardwareId;
		hardwareId = super.getIntFromJSONObj(R.params, "id");
		if (hardwareId == null) {
			R.reply(buildJSONError("id is not specified"));
		} else {
			Bundle ret = queryPost(TYPE_DISPLAY, hardwareId, params);
			// queryPost returns null when the reply has no data or no "list"; a timeout throws
			// from queryPost instead.
			if (ret == null) {
				R.reply(buildJSONError("Failed to " + "POST data to hardware/display"));
			} else {
				JSONArray ja = new JSONArray();
				ja.put(displayGetCallback.translate(TYPE_DISPLAY, hardwareId, ret));
				R.reply(ja);
			}
		}
	}

	/**
	 * A missing field throws JSONException, which is swallowed, so the Bundle key stays absent.
	 */
	private static void setStringFromJSONObjToBundle(JSONObject jo, String jsonField, Bundle data, String dataField) throws JSONException {
		try {
			data.putString(dataField, jo.getString(jsonField));
		} catch (JSONException e) {
			/* Field not found */
		}
	}

	private static void setBooleanFromJSONObjToBundle(JSONObject jo, String jsonField, Bundle data, String dataField) throws JSONException {
		try {
			data.putBoolean(dataField, jo.getBoolean(jsonField));
		} catch (JSONException e) {
			/* Field not found */
		}
	}

	/**
	 * A plain number is stored as is; a string such as "75%" is trimmed, its percent sign removed
	 * and stored as 75.0, not divided by 100. A string like "high" stores nothing.
	 */
	private static void setLevelFromJSONObjToBundle(JSONObject jo, String jsonField, Bundle data, String dataField) throws JSONException {
		try {
			data.putDouble(dataField, jo.getDouble(jsonField));
		} catch (JSONException jsone) {
			/* unknown field or double not found */
			try {
				/* double not found, or unit (%) of double not found */
				String level = jo.getString(jsonField).trim();
				if (level.endsWith("%")) {
					data.putDouble(dataField, Double.parseDouble(level.substring(0, level.length() - 1).trim()));
				}
			} catch (NumberFormatException numbere) {
				/* Not a double after eliminating % */
			} catch (JSONException strjsone) {
				/* string not found */
			}
		}
	}

	/**
	 * Error replies are a single object {"error": message} in place of the normal result.
	 */
	private static JSONObject buildJSONError(String errMsg) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("error", errMsg);
		return jo;
	}

	/**
	 * Parsed from posted or stored JSON. id is -1 and driver is null when missing. Only options
	 * that have both a string name and a string value are kept, once as a Bundle for
	 * MSG_BIND_DRIVER and once as normalized JSON for replies.
	 */
	private final class SerialSettings {
		private final int id;
		private final String driver;
		private final Bundle options = new Bundle();
		private final JSONObject joSettings = new JSONObject();

		private SerialSettings(JSONObject jo) {
			// Uses this class's overload that takes a default, so a missing id becomes -1.
			id = HardwareSettingsServlet.this.getIntFromJSONObj(jo, "id", -1);
			driver = HardwareSettingsServlet.super.getStringFromJSONObj(jo, "driver");

			JSONArray jaOptions = HardwareSettingsServlet.super.getArrayFromJSONObj(jo, "options");
			int optionCnt = (jaOptions != null) ? jaOptions.length() : 0;
			JSONArray jaSettingsOptions = new JSONArray();
			// An entry that is not an object throws JSONException and is skipped.
			for (int i = 0; i < optionCnt; i++) {
				try {
					JSONObject joOption = jaOptions.getJSONObject(i);
					String name = HardwareSettingsServlet.super.getStringFromJSONObj(joOption, "name");
					String value = HardwareSettingsServlet.super.getStringFromJSONObj(joOption, "value");
					if (name != null && value != null) {
						options.putString(name, value);
						JSONObject joSettingsOption = new JSONObject();
						try {
							joSettingsOption.put("name", name);
							joSettingsOption.put("value", value);
						} catch (JSONException e) {
						}
						jaSettingsOptions.put(joSettingsOption);
					}
				} catch (JSONException e) {
					/* Option not found */
				}
			}

			try {
				joSettings.put("id", id);
				joSettings.put("driver", driver);
				joSettings.put("options", jaSettingsOptions);
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Lists every stored entry that passes retrieveSerialSettings; order follows the map returned
	 * by getAll.
	 */
	private void handleRequestSerialGet(final NorreLioRequest R) {
		JSONArray ja = new JSONArray();
		Map<String, ?> allSerials = sharedPreferences.getAll();
		for (Map.Entry<String, ?> entry : allSerials.entrySet()) {
			SerialSettings settings = retrieveSerialSettings(entry.getKey(), entry.getValue());
			if (settings == null) continue;
			ja.put(settings.joSettings);
		}
		R.reply(ja);
	}

	/**
	 * Stores the whole posted JSON under "serial<id>", e.g. id 3 gives "serial3". A missing driver
	 * deletes the key and replies with an empty array; a missing or negative id throws a
	 * ServletException with no message.
	 */
	private void handleRequestSerialPost(final NorreLioRequest R) throws ServletException, JSONException {
		SerialSettings settings = new SerialSettings(R.params);
		if (settings.id < 0) throw new ServletException();
		String key = "serial" + settings.id;
		JSONArray ja = new JSONArray();
		if (settings.driver != null) {
			String value = R.params.toString();
			sharedPreferences.edit().putString(key, value).commit();
			// Re-reads the stored value through the same checks as GET, so the reply matches what
			// a later GET returns.
			SerialSettings returnSettings = retrieveSerialSettings(key, value);
			if (returnSettings != null) {
				ja.put(returnSettings.joSettings);
			}
		} else {
			sharedPreferences.edit().remove(key).commit();
		}
		R.reply(ja);
	}

	/**
	 * Accepts only "serial" plus an integer whose JSON holds the same id and a driver: "serial2"
	 * holding {"id":3} is rejected, as are non-string values and unparsable JSON.
	 */
	private SerialSettings retrieveSerialSettings(String key, Object value) {
		int id;
		if (!key.startsWith("serial")) return null;
		try {
			id = Integer.parseInt(key.substring("serial".length()));
		} catch (NumberFormatException e) {
			return null;
		}
		if (!(value instanceof String)) return null;
		try {
			SerialSettings settings = new SerialSettings(new JSONObject((String) value));
			if (settings.id != id) return null;
			if (settings.driver == null) return null;
			return settings;
		} catch (JSONException e) {
			return null;
		}
	}

	private static interface IQueryGetCallback {
		public abstract JSONObject translate(int hardwareType, int hardwareId, Bundle data) throws JSONException;
	}

	/**
	 * Runs in two stages on the handler thread. First it asks for the ids of this hardware type.
	 * Then, from the list reply, it queries each id and collects the translated replies. The wait
	 * resolves once every id that was sent has answered; replies with null data count as answered
	 * but add nothing. On timeout, every callback this request registered is removed so late
	 * replies do nothing.
	 */
	private void handleRequestGet(final NorreLioRequest R, final int hardwareType, final IQueryGetCallback callback) throws ServletException {
		final Wait<JSONArray> wait = new Wait<JSONArray>() {
		};
		handler.post(new Runnable() {
			public final void run() {
				try {
					// Touched only on the handler thread, by this runnable and by the timeout
					// callback.
					final Multimap<Object, IReplyCallback> usedReplyCallbacks = LinkedHashMultimap.create();
					IReplyCallback replyCallback = new IReplyCallback() {
						public final void onReply(Bundle data) {
							if (wait.isWaiting()) {
								final JSONArray ja = new JSONArray();
								int[] hardwareIds = (data != null) ? data.getIntArray("ids") : EMPTY_INT_ARRAY;
								final Set<Integer> waitingHardwareIds = Sets.newHashSet();
								for (final int hardwareId : hardwareIds) {
									IReplyCallback replyCallback = new IReplyCallback() {
										public final void onReply(Bundle data) {
											// remove returns false for a late or repeated reply,
											// so each id is counted once.
											if (wait.isWaiting() && waitingHardwareIds.remove(hardwareId)) {
												if (data != null) {
													try {
														ja.put(callback.translate(hardwareType, hardwareId, data));
													} catch (JSONException e) {
													}
												}
												if (waitingHardwareIds.isEmpty()) {
													wait.setReady(ja);
												}
											}
										}
									};
									try {
										Object replyKey = sendMessageToManager(MSG_QUERY_GET, hardwareType, hardwareId, null, replyCallback);
										usedReplyCallbacks.put(replyKey, replyCallback);
										waitingHardwareIds.add(hardwareId);
									} catch (Exception e) {
										Log.e(LOG_TAG, "Exception occurs while sending MSG_QUERY_GET(" + hardwareType + ", " + hardwareId + " to DriverManagerService", e);
									}
								}
								// Covers an empty id list or all sends failing: the wait resolves
								// with an empty array.
								if (waitingHardwareIds.isEmpty()) {
									wait.setReady(ja);
								}
							}
						}
					};
					// The list key uses id 0, which matches the key newReplyHandler rebuilds for
					// list replies.
					final Object replyKey = sendMessageToManager(MSG_LIST_IDS_BY_TYPE, hardwareType, 0, null, replyCallback);
					usedReplyCallbacks.put(replyKey, replyCallback);
					// Arming the timer after sending is enough: replies are handled on this same
					// thread and cannot run until this runnable returns.
					wait.setTimeout(QUERY_TIMEOUT, new Runnable() {
						public void run() {
							for (Map.Entry<Object, IReplyCallback> used : usedReplyCallbacks.entries()) {
								pendingReplyCallbacks.remove(used.getKey(), used.getValue());
							}
						}
					});
				} catch (Throwable t) {
					Log.wtf(LOG_TAG, "Exception occurs while processing GET request", t);
					wait.setThrowable(t);
				}
			}
		});
		wait.waitReady();
		// Throws a ServletException on timeout or on an exception raised during sending.
		R.reply(wait.getReturnValue());
	}

	/**
	 * Sends one MSG_QUERY_POST and returns the last Bundle of the reply's "list", e.g. index 2 of
	 * a three-item list, or null when the reply has no data or no list.
	 */
	private Bundle queryPost(final int hardwareType, final int hardwareId, final Bundle params) throws ServletException {
		final Wait<Bundle> wait = new Wait<Bundle>() {
		};
		handler.post(new Runnable() {
			public final void run() {
				try {
					final IReplyCallback replyCallback = new IReplyCallback() {
						public final void onReply(Bundle data) {
							Bundle retData = null;
							if (data != null) {
								Parcelable[] array = data.getParcelableArray("list");
								if (array != null) {
									retData = (Bundle) array[array.length - 1];
								}
							}
							wait.setReady(retData);
						}
					};
					final Object replyKey = sendMessageToManager(MSG_QUERY_POST, hardwareType, hardwareId, params, replyCallback);
					wait.setTimeout(QUERY_TIMEOUT, new Runnable() {
						public void run() {
							// Removing the callback means a late reply no longer reaches this
							// wait.
							pendingReplyCallbacks.remove(replyKey, replyCallback);
						}
					});
				} catch (Throwable t) {
					Log.wtf(LOG_TAG, "Exception occurs while processing POST request", t);
					wait.setThrowable(t);
				}
			}
		});
		wait.waitReady();
		return wait.getReturnValue();
	}

	/**
	 * The key is a list of boxed ints, compared by value, so the list newReplyHandler builds from
	 * the reply finds the same entry. Registering after send is fine because replies are handled
	 * on this handler thread, which is busy running the caller.
	 */
	private Object sendMessageToManager(int msgWhat, int hardwareType, int hardwareId, Bundle params, IReplyCallback replyCallback) throws IllegalStateException, RemoteException {
		if (managerMessenger == null) throw new IllegalStateException();
		// Type goes in arg1 and id in arg2; the reply handler reads them back from the reply's
		// arg1 and arg2.
		Message msg = Message.obtain(null, msgWhat, hardwareType, hardwareId);
		msg.setData(params);
		msg.replyTo = replyMessenger;
		managerMessenger.send(msg);
		List replyKey = Arrays.asList(msgWhat, hardwareType, hardwareId);
		pendingReplyCallbacks.put(replyKey, replyCallback);
		return replyKey;
	}

	/**
	 * Turns each reply code back into its request key and hands the data to handleMsgReply; other
	 * codes go to the default handling.
	 */
	private Handler newReplyHandler() {
		return new Handler() {
			public final void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_QUERY_POST_REPLY:
					handleMsgReply(Arrays.asList(MSG_QUERY_POST, msg.arg1, msg.arg2), msg.getData());
					break;
				case MSG_QUERY_GET_REPLY:
					handleMsgReply(Arrays.asList(MSG_QUERY_GET, msg.arg1, msg.arg2), msg.getData());
					break;
				case MSG_LIST_IDS_BY_TYPE_REPLY:
					// A list reply's arg2 is ignored and replaced with 0 to match the key used
					// when the list was requested.
					handleMsgReply(Arrays.asList(MSG_LIST_IDS_BY_TYPE, msg.arg1, 0), msg.getData());
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		};
	}

	private void handleMsgReply(Object key, Bundle data) {
		// The callbacks are copied and removed before any of them runs, so callbacks registered
		// during this dispatch stay pending, and every request waiting on this key gets the same
		// reply once.
		List<IReplyCallback> callbacks = Lists.newArrayList(pendingReplyCallbacks.get(key));
		pendingReplyCallbacks.removeAll(key);
		for (IReplyCallback callback : callbacks) {
			callback.onReply(data);
		}
	}

	private String getStringFromJSONObj(JSONObject jo, String field, String def) {
		String value = super.getStringFromJSONObj(jo, field);
		if (value == null) value = def;
		return value;
	}

	private int getIntFromJSONObj(JSONObject jo, String field, int def) {
		Integer value = super.getIntFromJSONObj(jo, field);
		return (value != null) ? value : def;
	}

	/**
	 * Returns the first grouped object whose id equals the given id, or null when none matches or
	 * a JSONException occurs.
	 */
	public static JSONObject getConfigById(JSONArray jarray, String configName, int id) {
		try {
			JSONArray list = splitConfigById(jarray, configName);
			for (int i = 0; i < list.length(); i++) {
				JSONObject jsonObject = list.getJSONObject(i);
				if (id == jsonObject.getInt("id"))
					return jsonObject;
			}
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * From a JSONArray of configs, returns a JSONArray of the specific item's settings grouped into one object per id.
	 * 
	 * @param jarray
	 *            is the JSONArray containing multiple items of config.
	 * @param item
	 *            is the specific item that we want to filter from all the configs.
	 * @throws JSONException
	 */
	public static JSONArray splitConfigById(JSONArray jarray, String item) throws JSONException {
		// Example: entries named "hardware.display.0.power" and "hardware.display.0.input" merge
		// into {"id":0,"power":...,"input":...}. The part after the id may contain dots, so
		// "hardware.display.1.a.b" gives key "a.b". A later duplicate name overwrites the earlier
		// value.
		HashMap<Integer, JSONObject> id_map = new HashMap<Integer, JSONObject>();
		for (int i = 0; i < jarray.length(); i++) {
			// Every entry must be a JSONObject for this cast to succeed.
			JSONObject j = (JSONObject) jarray.get(i);
			String name = JSONUtil.getString(j, "name");
			if (name != null) {
				// item is put into the pattern unescaped, so any regex syntax in it acts as
				// pattern syntax.
				Pattern regex = Pattern.compile("^hardware\\." + item + "\\.(\\d+)\\.(.*)$");
				Matcher match = regex.matcher(name);
				if (match.find()) {
					int id = Integer.parseInt(match.group(1));
					JSONObject json;
					if (id_map.containsKey(id)) {
						json = id_map.get(id);
					} else {
						json = new JSONObject();
						id_map.put(id, json);
						json.put("id", id);
					}
					String realname = match.group(2);
					String value = JSONUtil.getString(j, "value");
					json.put(realname, value);
				}
			}
		}
		JSONArray result = new JSONArray();
		// Output order is the HashMap's iteration order, not the input order.
		for (Integer id : id_map.keySet()) {
			result.put(id_map.get(id));
		}
		return result;
	}
}

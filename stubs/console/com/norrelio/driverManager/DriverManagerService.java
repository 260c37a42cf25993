/*
 * Stand-in for the device's display driver manager service: a Handler on its own thread behind a
 * Messenger. It keeps the drivers bound by MSG_BIND_DRIVER, lists display 0 for type 1, and answers
 * queries about display 0, whose settings a POST merges in unless it is evalOnly. Each answer's
 * what is the request's with the top bit set, with arg1 and arg2 as they came.
 */
package com.norrelio.driverManager;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DriverManagerService {
	private static final String TAG = "DriverManagerService";
	private static final int MSG_INIT = 1;
	private static final int MSG_BIND_DRIVER = 2;
	private static final int MSG_LIST_IDS_BY_TYPE = 0x00010001;
	private static final int MSG_QUERY_GET = 0x00020001;
	private static final int MSG_QUERY_POST = 0x00020002;
	private static final int REPLY_BIT = 0x80000000;
	private static final int TYPE_DISPLAY = 1;

	private final List<Bundle> m_boundDrivers = new ArrayList<Bundle>();
	private final Bundle m_display = new Bundle();
	private final Messenger m_messenger;

	public DriverManagerService() {
		m_display.putString("modelName", "Display");
		m_display.putString("vendorId", "0000");
		m_display.putString("productId", "0000");
		m_display.putString("serialNumber", "0");
		m_display.putString("version", "1.0");
		m_display.putDoubleArray("temperatures", new double[] { 40.0 });
		m_display.putString("diagnosis", "OK");
		m_display.putString("power", "on");
		m_display.putString("input", "HDMI1");
		m_display.putDouble("brightness", 100.0);
		m_display.putDouble("soundLevel", 50.0);
		m_display.putBoolean("mute", false);
		m_display.putBoolean("screenSaver", false);

		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		m_messenger = new Messenger(new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handle(msg);
			}
		});
	}

	public IBinder getBinder() {
		return m_messenger.getBinder();
	}

	private void handle(Message msg) {
		Bundle answer;
		switch (msg.what) {
		case MSG_INIT:
			Log.i(TAG, "init");
			return;
		case MSG_BIND_DRIVER:
			m_boundDrivers.add(new Bundle(msg.getData()));
			Log.i(TAG, "bound " + msg.getData().getString("driverPackage") + "/" + msg.getData().getString("driverClass"));
			return;
		case MSG_LIST_IDS_BY_TYPE:
			answer = new Bundle();
			answer.putIntArray("ids", (msg.arg1 == TYPE_DISPLAY) ? new int[] { 0 } : new int[0]);
			break;
		case MSG_QUERY_GET:
			answer = new Bundle(m_display);
			break;
		case MSG_QUERY_POST:
			Bundle posted = msg.getData();
			Bundle merged = new Bundle(m_display);
			merged.putAll(posted);
			merged.remove("evalOnly");
			if (!posted.getBoolean("evalOnly", false)) {
				m_display.putAll(merged);
			}
			answer = new Bundle();
			answer.putParcelableArray("list", new Parcelable[] { merged });
			break;
		default:
			Log.w(TAG, "unknown message " + msg.what);
			return;
		}
		Message reply = Message.obtain(null, msg.what | REPLY_BIT, msg.arg1, msg.arg2);
		reply.setData(answer);
		try {
			msg.replyTo.send(reply);
		} catch (RemoteException e) {
			Log.e(TAG, "reply failed", e);
		}
	}
}

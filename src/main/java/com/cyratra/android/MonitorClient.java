/*
 * Carries the SDK's reports to a separate monitor app over Android Messenger IPC. Callers get the
 * one shared instance from getInstance and call init to bind the service. Every report method
 * builds a Bundle of string pairs and passes it to send. send delivers at once when a binder is
 * held, or parks the Message in pending otherwise. onServiceConnected flushes pending in order
 * under the same lock send takes, so no report can slip in between the flush and the clear.
 * onServiceDisconnected puts the client back to queuing.
 */
package com.cyratra.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the SDK's reports to the monitor app's Messenger service. Messages wait in a queue until
 * the service is bound.
 */
public class MonitorClient {
	/**
	 * Message codes: each report method always sends one fixed what value, for example reportClick
	 * always sends 204.
	 */
	public static final int REGISTER = 201;
	private static final int REQUEST = 202;
	private static final int IMPRESSION = 203;
	private static final int CLICK = 204;
	private static final int EVENT = 205;
	private static final int CLOSE = 206;
	private static final int ERROR = 207;
	private static final String LOG_TAG = "MonitorClient";
	private static MonitorClient instance;

	private final ComponentName monitorService;
	/**
	 * Holds reports made before binding or after a disconnect; like monitor, it is only touched
	 * under the lock on this instance.
	 */
	private final List<Message> pending = new ArrayList<>();
	private Messenger monitor;

	private MonitorClient(ComponentName monitorService) {
		this.monitorService = monitorService;
	}

	/**
	 * Only the first call's ComponentName takes effect; later calls return the existing instance
	 * and ignore their argument.
	 */
	public static synchronized MonitorClient getInstance(ComponentName monitorService) {
		if (instance == null) {
			instance = new MonitorClient(monitorService);
		}
		return instance;
	}

	public void init(Context context) {
		// BIND_AUTO_CREATE starts the service if it isn't running; the connection callbacks arrive
		// on the main thread.
		context.bindService(new Intent().setComponent(monitorService), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				synchronized (MonitorClient.this) {
					monitor = new Messenger(service);
					for (Message message : pending) {
						deliver(message);
					}
					pending.clear();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				synchronized (MonitorClient.this) {
					monitor = null;
				}
			}
		}, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The monitor answers on replyTo with its feature set (message 232).
	 */
	public void register(Messenger replyTo, String token) {
		send(REGISTER, strings("SDK_INFO", token), replyTo);
	}

	public void reportRequest(long timeRendered, String url) {
		send(REQUEST, strings("URL", url, "TIME", String.valueOf(timeRendered)), null);
	}

	public void reportImpression(String uuid, String sdkName, String url, @Nullable Messenger replyTo) {
		send(IMPRESSION, strings("UUID", uuid, "SDK_NAME", sdkName, "URL", url), replyTo);
	}

	public void reportClick(String uuid, String sdkName, String url, @Nullable Messenger replyTo) {
		send(CLICK, strings("UUID", uuid, "SDK_NAME", sdkName, "URL", url), replyTo);
	}

	public void reportEvent(String uuid, String action, String value) {
		send(EVENT, strings("UUID", uuid, "ACTION", action, "VALUE", value), null);
	}

	public void reportClose(String uuid) {
		send(CLOSE, strings("UUID", uuid), null);
	}

	public void reportError(String tag, String message) {
		send(ERROR, strings("TAG", tag, "MESSAGE", message), null);
	}

	private synchronized void send(int what, Bundle data, @Nullable Messenger replyTo) {
		Message message = Message.obtain(null, what);
		message.setData(data);
		message.replyTo = replyTo;
		if (monitor == null) {
			pending.add(message);
		} else {
			deliver(message);
		}
	}

	/**
	 * Callers hold the lock and have checked that monitor is set; after a RemoteException the
	 * message is logged and dropped, not requeued.
	 */
	private void deliver(Message message) {
		try {
			monitor.send(message);
		} catch (RemoteException e) {
			// Not Logger.error: that would report back to the monitor that is gone.
			Log.e(LOG_TAG, "monitor unreachable", e);
		}
	}

	/**
	 * Arguments alternate key then value, so strings("UUID", u) gives one entry; an odd count
	 * throws ArrayIndexOutOfBoundsException when it reads past the last key.
	 */
	private static Bundle strings(String... keysAndValues) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return bundle;
	}
}

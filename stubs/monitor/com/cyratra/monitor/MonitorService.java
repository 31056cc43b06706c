/*
 * Pages must report first: editProperties and highlightPlacement reach only the reply messenger of
 * the latest non-register message that carried one, while register is answered on its own replyTo.
 */
package com.cyratra.monitor;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cyratra.android.MonitorClient;
import com.cyratra.android.monitor.SdkFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the monitor app, another program that the WebView SDK binds to (not part of the
 * project). A Messenger service: it answers register with the feature set it was given (232), keeps
 * every message it receives, and sends 231 (edit properties) or 291 (highlight a placement) to the
 * page that last reported with a reply messenger.
 */
public class MonitorService extends Service {
	public final List<Message> received = new ArrayList<>();
	private final HashMap<Integer, SdkFeature> features;
	private Messenger page;
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			received.add(Message.obtain(msg));
			if (msg.what == MonitorClient.REGISTER) {
				Bundle data = new Bundle();
				data.putSerializable("MONITOR_FEATURE_SET_LIST", features);
				send(msg.replyTo, 232, data);
			} else if (msg.replyTo != null) {
				page = msg.replyTo;
			}
		}
	});

	public MonitorService(HashMap<Integer, SdkFeature> features) {
		this.features = features;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	public void editProperties(String placementName, String propertiesJson) {
		Bundle data = new Bundle();
		data.putString("PLACEMENT_NAME_BUNDLE_KEY", placementName);
		data.putString("WEB_NEW_PROPERTIES_JSON_BUNDLE_KEY", propertiesJson);
		send(page, 231, data);
	}

	public void highlightPlacement(String placementName) {
		Bundle data = new Bundle();
		data.putString("PLACEMENT_NAME_BUNDLE_KEY", placementName);
		send(page, 291, data);
	}

	private static void send(Messenger to, int what, Bundle data) {
		Message message = Message.obtain(null, what);
		message.setData(data);
		try {
			to.send(message);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}
}

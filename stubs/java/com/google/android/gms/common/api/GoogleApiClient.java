package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient (the real one binds to the Play services app, which cannot run
 * here). The services it serves run in the app itself, so connect() always succeeds and reports onConnected on the
 * main thread, as the real client does.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected;

	private GoogleApiClient(Builder builder) {
		context = builder.context;
		callbacks = builder.callbacks;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				for (ConnectionCallbacks c : callbacks) {
					c.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		handler.removeCallbacksAndMessages(null);
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context.getApplicationContext();
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		// Connecting cannot fail here, so the listener is never called.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}

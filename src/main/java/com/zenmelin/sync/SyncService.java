/*
 * Android bound service that owns the SyncDefault singleton: it creates it on create, returns it
 * through the binder, and destroys it on destroy.
 */
package com.zenmelin.sync;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class SyncService extends Service {

	SyncDefault sd;

	public class SyncServiceBinder extends Binder {
		public SyncDefault getService() {
			return sd;
		}
	}

	private final IBinder mBinder = new SyncServiceBinder();

	@Override
	public void onCreate() {
		sd = SyncDefault.from(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SyncDefault.destroy();
		sd = null;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Binding activates syncing and onUnbind deactivates it.
		sd.onActivate();
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		sd.onDeactive();
		return super.onUnbind(intent);
	}

}

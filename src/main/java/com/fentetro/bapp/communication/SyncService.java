/*
 * Runs queued sync requests one at a time on the IntentService worker thread. Each Intent's extras
 * are copied into a Bundle and handed, with its action and caller, to ServiceGateway.sendRequest
 * when NetworkUtils.isOnline agrees. onStartCommand stamps each Intent with its start id before it
 * is queued, so onHandleIntent can pass that id to stopSelf once the request ends.
 */
package com.fentetro.bapp.communication;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import unnamed.NetworkUtils;
import unnamed.ServiceGateway;

public class SyncService extends IntentService {

	public static final String TAG = SyncService.class.getSimpleName();

	public SyncService() {
		super(SyncService.class.getName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// the request's own start id, so that its end stops the service only when no later request is queued
		if (intent != null) intent.putExtra("startId", startId);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (intent != null) {
			try {
				ServiceGateway serviceGateway = new ServiceGateway(SyncService.this);
				String action = intent.getStringExtra("action");
				String caller = intent.getStringExtra("caller");
				// Defaults to false when absent and is passed unchanged to NetworkUtils.isOnline
				// as its second argument.
				Boolean network = intent.getBooleanExtra("network", false);
				Log.d(TAG, action);
				Bundle parameters = new Bundle();
				// Unlike SyncWorker, this path also forwards a Parcelable "listener" and a
				// Serializable "class" extra along with the strings.
				parameters.putParcelable("listener", intent.getParcelableExtra("listener"));
				parameters.putString("recoverCode", intent.getStringExtra("recoverCode"));
				parameters.putString("codapp", intent.getStringExtra("codapp"));
				parameters.putString("amount", intent.getStringExtra("amount"));
				parameters.putString("nonce", intent.getStringExtra("nonce"));
				parameters.putInt("save", intent.getIntExtra("save", 0));
				parameters.putString("token", intent.getStringExtra("token"));
				parameters.putString("devData", intent.getStringExtra("devData"));
				parameters.putString("type", intent.getStringExtra("type"));
				parameters.putString("work", intent.getStringExtra("work"));
				parameters.putSerializable("class", intent.getSerializableExtra("class"));
				
				// When isOnline returns false the request is dropped without a log line or a
				// retry.
				if (NetworkUtils.isOnline(SyncService.this, network)) {
					serviceGateway.sendRequest(action, caller, parameters);
				}
			} catch (Exception e) {
				// Any exception is only logged, and control still reaches stopSelf below.
				Log.d(TAG, "Exception " + e);
			}
			// A missing "startId" extra gives 0.
			stopSelf(intent.getIntExtra("startId", 0));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
}

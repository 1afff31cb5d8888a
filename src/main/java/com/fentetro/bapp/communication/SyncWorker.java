/*
 * Runs a WorkManager sync job. doWork checks the attempt count, may promote the worker to a
 * foreground service with an ongoing notification, and then calls runSync. runSync turns the input
 * Data into a Bundle and sends one request through ServiceGateway. It then opens the movement
 * database to count movements of mode 6 and sends the same request once more if any remain and the
 * first call returned true. createNotification and createForegroundInfo build the notification
 * shown while the job runs.
 */
package com.fentetro.bapp.communication;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fentetro.bapp.R;

import java.util.List;

import unnamed.MovementDatabaseHelper;
import unnamed.DatabaseManager;
import unnamed.ServiceGateway;

public class SyncWorker  extends Worker {

    public String tag = getClass().getSimpleName();
    /**
     * Stores the context WorkManager passes in; runSync and the notification code call
     * getApplicationContext() instead.
     */
    public Context context;

    public SyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            // When getRunAttemptCount() is 5 or more, the sync is skipped but the same success() result is returned as
            // after a run.
            if (getRunAttemptCount() < 5) {
                // Only the "WRK_Init" work runs without the foreground notification; every other
                // "work" value goes through setForegroundAsync().
                if(!getInputData().getString("work").equals("WRK_Init"))
                    setForegroundAsync(createForegroundInfo());
                runSync(getInputData());
                return ListenableWorker.Result.success();
            }else{
                return ListenableWorker.Result.success();
            }

        } catch (Exception e) {
            // Any exception, including one from runSync, ends in failure() instead of success().
            Log.d(tag, "Exception "+e);
            return ListenableWorker.Result.failure();
        }
    }

    public final void runSync(Data inputData) {

        if(inputData != null) {
            ServiceGateway serviceGateway = new ServiceGateway(getApplicationContext());

            String action = inputData.getString("action");
            String caller = inputData.getString("caller");

            Log.d(tag, action);
            // Unlike SyncService, no listener or "class" value is copied here; only strings and
            // one int come from the Data.
            Bundle parameters = new Bundle();
            parameters.putString("recoverCode", inputData.getString("recoverCode"));
            parameters.putString("codapp", inputData.getString("codapp"));
            parameters.putString("amount", inputData.getString("amount"));
            parameters.putString("nonce", inputData.getString("nonce"));
            // A missing "save" key becomes 0.
            parameters.putInt("save", inputData.getInt("save", 0));
            parameters.putString("token", inputData.getString("token"));
            parameters.putString("devData", inputData.getString("devData"));
            parameters.putString("type", inputData.getString("type"));
            parameters.putString("work", inputData.getString("work"));

            Log.d(tag, action);
            // This Boolean result gates the second pass below.
            Boolean nextSync = serviceGateway.sendRequest(action, caller, parameters);
            Log.d(tag, "nextSync: "+nextSync);

            // The manager is initialized again on every run with a new MovementDatabaseHelper.
            // Open, query and close run as one sequence, so the database is closed before any
            // second request.
            DatabaseManager.initialize(new MovementDatabaseHelper(getApplicationContext()));
                DatabaseManager.getInstance().openDatabase("syncronize");
                List list = DatabaseManager.getInstance().getByMode(6);
                DatabaseManager.getInstance().closeDatabase();

            // Run a second pass while movements of mode 6 are still pending
            if(list.size()>0 && nextSync){
                // Reuses the same Bundle with only "work" changed, for example "WRK_Fcm" becomes
                // "WRK_Fcm 2". The second result is ignored, so there is at most one extra pass.
                parameters.putString("work", inputData.getString("work")+" 2");
                serviceGateway.sendRequest(action, caller, parameters);
            }

        }
    }

    /**
     * An ongoing notification whose tap runs the cancel PendingIntent built from getId().
     */
    public final Notification createNotification() {

        String title = "Sync data";
        String channelId = "SyncMovements_channel";

        //Pending intent
        PendingIntent cancelIntent = WorkManager.getInstance(getApplicationContext())
                .createCancelPendingIntent(getId());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setTicker(title)
                .setOngoing(true)
                .setProgress(0, 0, true) //progress
                .setContentIntent(cancelIntent);

        return builder.build();
    }

    public final ForegroundInfo createForegroundInfo() {
        // The fixed id 999 means every run of this worker updates the same notification.
        return new ForegroundInfo(999, createNotification() );
    }
}

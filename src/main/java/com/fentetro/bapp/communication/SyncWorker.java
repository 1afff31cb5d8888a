package com.fentetro.bapp.communication;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fentetro.bapp.R;

import java.util.List;

import unnamed.ForegroundDetails;
import unnamed.MovementDatabaseHelper;
import unnamed.MovimentiDbAdapter;
import unnamed.Notifications;
import unnamed.ServiceGateway;
import unnamed.WorkController;

public class SyncWorker  extends Worker {

    public String tag = getClass().getSimpleName();
    public Context context;

    public SyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public ListenableWorker.a doWork() {
        try {
            // When h() is 5 or more, the sync is skipped but the same c() result is returned as
            // after a run.
            if (h() < 5) {
                // Only the "WRK_Init" work runs without the foreground notification; every other
                // "work" value goes through n().
                if(!g().k("work").equals("WRK_Init"))
                    n(createForegroundInfo());
                runSync(g());
                return ListenableWorker.a.c();
            }else{
                return ListenableWorker.a.c();
            }

        } catch (Exception e) {
            // Any exception, including one from runSync, ends in b() instead of c().
            Log.d(tag, "Exception "+e);
            return ListenableWorker.a.b();
        }
    }

    /**
     * Builds the same parameter Bundle as SyncService, without "listener" and "class"; "save"
     * defaults to 0.
     */
    public final void runSync(androidx.work.b inputData) {

        if(inputData != null) {
            ServiceGateway serviceGateway = new ServiceGateway(a());

            String action = inputData.k("action");
            String caller = inputData.k("caller");

            Log.d(tag, action);
            Bundle parameters = new Bundle();
            parameters.putString("recoverCode", inputData.k("recoverCode"));
            parameters.putString("codapp", inputData.k("codapp"));
            parameters.putString("amount", inputData.k("amount"));
            parameters.putString("nonce", inputData.k("nonce"));
            parameters.putInt("save", inputData.h("save", 0));
            parameters.putString("token", inputData.k("token"));
            parameters.putString("devData", inputData.k("devData"));
            parameters.putString("type", inputData.k("type"));
            parameters.putString("work", inputData.k("work"));

            Log.d(tag, action);
            Boolean nextSync = serviceGateway.sendRequest(action, caller, parameters);
            Log.d(tag, "nextSync: "+nextSync);

            // The database is opened only to check for mode 6 movements and is closed again before
            // the second request.
            MovimentiDbAdapter.initialize(new MovementDatabaseHelper(a()));
                MovimentiDbAdapter.getInstance().openDatabase("syncronize");
                List list = MovimentiDbAdapter.getInstance().getByMode(6);
                MovimentiDbAdapter.getInstance().closeDatabase();

            // Run a second pass while movements of mode 6 are still pending
            if(list.size()>0 && nextSync){
                // The second pass tags "work" with a suffix, e.g. "WRK_Fcm" becomes "WRK_Fcm 2".
                // At most one extra pass runs, and its result is ignored.
                parameters.putString("work", inputData.k("work")+" 2");
                serviceGateway.sendRequest(action, caller, parameters);
            }

        }
    }

    /**
     * An ongoing notification whose tap runs the cancel PendingIntent built from e().
     */
    public final Notification createNotification() {

        String title = "Sync data";
        String channelId = "SyncMovements_channel";

        //Pending intent
        PendingIntent pi = WorkController.getInstance(a())
                .createCancelPendingIntent(e());

        Notifications.Builder builder = new Notifications.Builder(a(), channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setTicker(title)
                .setOngoing(true)
                .setProgress(0, 0, true) //progress
                .setContentIntent(pi);

        return builder.build();
    }

    public final ForegroundDetails createForegroundInfo() {
        // Every run uses the same notification id 999.
        return new ForegroundDetails(999, createNotification() );
    }
}

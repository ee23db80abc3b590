/*
 * Long-lived service that refreshes every widget to show the first stored lock and answers the
 * widget's "OPENDOORSERVICE" broadcast by starting WidgetUartService with that lock.
 * updateAppWidget wires the middle button to that broadcast and stores the lock in the static
 * curSaveuser; the receiver registered in onCreate reads it when the broadcast arrives. onDestroy
 * unregisters the receiver and starts the service again.
 */
package com.lannomex.bluetooth.anlockbluenewface.appwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.lannomex.bluetooth.anlockbluenewface.MainActivity;
import com.lannomex.bluetooth.anlockbluenewface.R;

import java.util.List;

public class ResidentService extends Service {
    private static final String TAG = ResidentService.class.getSimpleName();
    /**
     * Static so that the broadcast receiver reads the lock chosen by the last updateAppWidget
     * call; an empty list leaves any earlier value here.
     */
    private static WidgetSaveUserData curSaveuser = null;
    private static int curindexlock = -1;
    private static List<WidgetSaveUserData> saveUserDataList;
    private WidgetDBManager dbManager = null;

    public ResidentService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.w(TAG, "Widget service onBind");
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(TAG, "Widget service create");
        // Registered for three actions, though only "OPENDOORSERVICE" is acted on in the receiver;
        // onDestroy unregisters it.
        registerReceiver(widgetChangeReceiver, makeWidgetIntentFilter());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w(TAG, "onStartCommand");
        // Every start command rebuilds the widget and resets the selection to the first lock.
        updateAppWidget();
        return START_REDELIVER_INTENT;
    }
    /**
     * Unlike MainAppWidget, it ignores the "curindexlock" preference and always selects index 0
     * when any lock exists.
     */
    public void updateAppWidget()
    {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        Intent intent = new Intent(this, MainActivity.class);
        // The settings button opens MainActivity here, whereas MainAppWidget points it at the
        // splash screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Intent openIntent = new Intent("OPENDOORSERVICE");
        // An implicit broadcast that only reaches widgetChangeReceiver while this service is
        // running and registered.
        PendingIntent Popenintent = PendingIntent.getBroadcast(this,0,openIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.main_app_widget);

        CharSequence widgetText = getString(R.string.appwidget_text);

        dbManager = new WidgetDBManager(this);
        saveUserDataList = dbManager.query();
        // With no locks the name text is not set, so the widget keeps whatever it showed before.
        if(saveUserDataList.size()>0)
        {
            curindexlock = 0;
            views.setTextViewText(R.id.appwidget_text, widgetText);

            if(curindexlock < 0)
            {
                views.setTextViewText(R.id.btnWidgetText, getString(R.string.not_available));
            }
            else
            {
                curSaveuser = saveUserDataList.get(curindexlock);
                views.setTextViewText(R.id.btnWidgetText, String.format("%s", curSaveuser.getDevicename().trim()));
                curindexlock = 0;
            }
        }
        views.setOnClickPendingIntent(R.id.btnSetting, pendingIntent);
        views.setOnClickPendingIntent(R.id.btnmainactivity, Popenintent);

        ComponentName componentName = new ComponentName(this, MainAppWidget.class);
        // A partial update sets only the texts and two click targets, so the left and right
        // buttons keep the intents set by MainAppWidget.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), views);
    }
    /**
     * On "OPENDOORSERVICE" it recolors the widget title and, if a lock was chosen, starts
     * WidgetUartService with that lock serialized in the "user" extra.
     */
    private final BroadcastReceiver widgetChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.w(TAG, action);
            if(action.trim().equals("OPENDOORSERVICE")) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main_app_widget);
                views.setTextColor(R.id.appwidget_text,Color.WHITE);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, MainAppWidget.class)), views);

                // Both checks are needed: curindexlock starts at -1 and curSaveuser stays null
                // until updateAppWidget has seen at least one lock.
                if(curindexlock >= 0 && curSaveuser!=null) {
                    Intent intentService = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("user", curSaveuser);
                    intentService.putExtras(bundle);
                    intentService.setClass(context, WidgetUartService.class);
                    startService(intentService);
                }
            }
        }


    };
    /**
     * Static helper used once in onCreate to build the receiver's filter.
     */
    private static IntentFilter makeWidgetIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("OPENDOORSERVICE");
        intentFilter.addAction("PREVSERVICE");
        intentFilter.addAction("NEXTSERVICE");
        return intentFilter;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered before the restart, so the new instance can register its
        // own in onCreate.
        unregisterReceiver(widgetChangeReceiver);
        Intent localIntent = new Intent();
        localIntent.setClass(this, ResidentService.class);
        // Starting itself again from onDestroy keeps the receiver available after the service is
        // stopped.
        startService(localIntent);
    }
}

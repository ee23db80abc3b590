/*
 * Publishes the currently selected lock to every MainAppWidget and, on request, hands that lock to
 * WidgetUartService. onCreate loads all saved locks through WidgetDBManager into static fields. It
 * then shows the device name at the index stored under curindexlock in the ANLOCKSHARE
 * preferences. When the extra parm is OPENDOORSERVICE, onStartCommand rereads that index,
 * refreshes the widget and starts WidgetUartService with the chosen entry. onStartCommand reads
 * the static list filled in onCreate, and Android runs onCreate before the first onStartCommand.
 */
package com.lannomex.bluetooth.anlockbluenewface.appwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.lannomex.bluetooth.anlockbluenewface.R;

import java.util.List;

public class WidgetService extends Service {

    private final static String TAG = WidgetService.class.getSimpleName();
    private static List<WidgetSaveUserData> saveUserDataList;
    public static WidgetDBManager dbManager = null;
    private static WidgetSaveUserData curSaveuser = null;
    private static int curindexlock=-1;

    public WidgetService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.w(TAG, "Widget service onBind");

        // Throwing here makes the service start-only; any attempt to bind fails.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.w(TAG, "Widget service create");
        // Construct the RemoteViews object
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.main_app_widget);
        CharSequence widgetText = getString(R.string.appwidget_text);

        dbManager = new WidgetDBManager(this);
        // Loaded once per service instance, so locks added or removed later are not seen until the
        // service is created again.
        saveUserDataList = dbManager.query();
        if (saveUserDataList.size() > 0) {
            // Update the widget text
            SharedPreferences sharedPreferences = this.getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE);
            // Falls back to index 0 when no selection has been saved.
            curindexlock = sharedPreferences.getInt("curindexlock", 0);
            views.setTextViewText(R.id.appwidget_text, widgetText);
            // A selection past the end (locks removed since it was made) shows as not available.
            curSaveuser = curindexlock < saveUserDataList.size() ? saveUserDataList.get(curindexlock) : null;
            views.setTextViewText(R.id.btnWidgetText, curSaveuser != null ? String.format("%s", curSaveuser.getDevicename().trim()) : getString(R.string.not_available));
        }else {
            // Covers an empty table, where no index is read at all.
            views.setTextViewText(R.id.btnWidgetText, getString(R.string.not_available));
        }
            // Instruct the widget manager to update the widget
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(this, MainAppWidget.class)), views);

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String str = intent.getStringExtra("parm");
        Log.w(TAG,"onStartCommand:"+str );
        if (str!=null && str.equals("OPENDOORSERVICE"))
        {
            SharedPreferences sharedPreferences = this.getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE);
            curindexlock = sharedPreferences.getInt("curindexlock", 0);
            // Construct the RemoteViews object
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.main_app_widget);
            // partiallyUpdateAppWidget merges only the fields set on these views, so the label is
            // recoloured without replacing the rest of the widget.
            views.setTextColor(R.id.appwidget_text, Color.WHITE);
            // Instruct the widget manager to update the widget
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(this, MainAppWidget.class)), views);
            // Guards the stored index against the list loaded in onCreate: with two locks, an
            // index of 2 sends nothing and leaves the label as it was.
            if (curindexlock >= 0 && curindexlock < saveUserDataList.size()) {
                curSaveuser = saveUserDataList.get(curindexlock);
                if (curSaveuser != null) {
                    views.setTextViewText(R.id.btnWidgetText, String.format("%s", curSaveuser.getDevicename().trim()));
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(this, MainAppWidget.class)), views);
                    Intent intentService = new Intent();
                    Bundle b = new Bundle();
                    // Passed to WidgetUartService as a Serializable extra under the key user.
                    b.putSerializable("user", curSaveuser);
                    intentService.putExtras(b);
                    intentService.setClass(this, WidgetUartService.class);
                    startService(intentService);
                }
            }
        }
        // Asks Android to restart the service after its process is killed and to redeliver the
        // last intent, so a pending open request can run again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database behind the public static dbManager, which still refers to that
        // closed database afterwards.
        dbManager.closeDB();
        Log.w(TAG, "Widget service onDestroy");
    }
}

/*
 * Started by the widget's left-arrow PendingIntent, it moves the selected lock index
 * "curindexlock" one step back and shows that lock's name on every MainAppWidget instance, then
 * stops itself. The stored list and index are loaded for any non-null "parm", but only
 * "PREVSERVICE" changes the widget; the new index is committed to the "ANLOCKSHARE" preferences
 * where NextService and MainAppWidget read it.
 */
package com.lannomex.bluetooth.anlockbluenewface.appwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.lannomex.bluetooth.anlockbluenewface.R;

import java.util.List;

public class PrevService extends Service {
    private static final String TAG = PrevService.class.getSimpleName();
    public static WidgetDBManager dbManager = null;
    private static WidgetSaveUserData curSaveuser = null;
    private static int curindexlock = -1;
    private static List<WidgetSaveUserData> saveUserDataList;

    public PrevService() {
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
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getStringExtra("parm");
        Log.w(TAG, "onStartCommand:" + action);
        if (action != null)
        {
            dbManager = new WidgetDBManager(PrevService.this);
            saveUserDataList = dbManager.query();

            SharedPreferences sp = this.getSharedPreferences("ANLOCKSHARE", MODE_PRIVATE);
            // Defaults to 0 when never saved, in which case the step below leaves the selection
            // unchanged.
            curindexlock = sp.getInt("curindexlock", 0);

            if(action.equals("PREVSERVICE")) {

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

                RemoteViews views = new RemoteViews(getPackageName(), R.layout.main_app_widget);
                views.setTextColor(R.id.appwidget_text,Color.WHITE);

                // An empty list sets -1, so the step below is skipped and only the not-available
                // text is shown.
                if(saveUserDataList.size()==0)
                {
                    curindexlock = -1;
                    views.setTextViewText(R.id.btnWidgetText, getString(R.string.not_available));
                }

                // From a selection past the end (locks removed since), "<" goes to the last lock.
                curindexlock = Math.min(curindexlock, saveUserDataList.size());
                // Example: with 3 locks an index of 7 is clamped to 3 and becomes 2, the last
                // lock; an index of 1 becomes 0; an index of 0 stays and the name is not changed.
                if(curindexlock-1 >= 0) {
                    curindexlock--;
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("curindexlock", curindexlock);
                    // Committed before the widget update so the other widget components see the
                    // same selection.
                    editor.commit();
                    curSaveuser = saveUserDataList.get(curindexlock);
                    views.setTextViewText(R.id.btnWidgetText, String.format("%s", curSaveuser.getDevicename().trim()));
                }

                // Partial update of every widget id, leaving the click targets set by
                // MainAppWidget in place.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(this, MainAppWidget.class)), views);

            }
        }
        // Each start handles one intent and stops, so the static fields keep only copies of the
        // last result.
        stopSelf();
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "Widget service onDestroy");
    }
}

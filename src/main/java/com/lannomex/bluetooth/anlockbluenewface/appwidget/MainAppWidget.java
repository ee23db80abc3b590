/*
 * Home-screen widget provider that wires the widget's four buttons to the splash activity and to
 * three services, and shows the name of the currently selected lock. The selection is the index
 * "curindexlock" in the "ANLOCKSHARE" preferences into the list returned by
 * WidgetDBManager.query(), the same key that NextService and PrevService move one step at a time.
 * updateAppWidget pushes the full views for one widget id and then starts WidgetService.
 */
package com.lannomex.bluetooth.anlockbluenewface.appwidget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.lannomex.bluetooth.anlockbluenewface.R;
import com.lannomex.bluetooth.anlockbluenewface.SplashscreenActivity;

import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class MainAppWidget extends AppWidgetProvider {
    private static final String TAG = MainAppWidget.class.getSimpleName();
    /**
     * Static and replaced by a new manager on each updateAppWidget call.
     */
    private static WidgetDBManager dbManager = null;

    /**
     * Builds a complete RemoteViews for one widget id, including all click targets, unlike the
     * services, which push partial updates that keep these targets.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        Intent intent = new Intent(context, SplashscreenActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Intent openIntent = new Intent(context, WidgetService.class);
        openIntent.putExtra("parm", "OPENDOORSERVICE");
        // All three service PendingIntents use request code 0 but target different classes, so
        // they stay distinct; FLAG_UPDATE_CURRENT refreshes the "parm" extra on an existing one.
        PendingIntent Popenintent = PendingIntent.getService(context,0,openIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        Intent prevIntent = new Intent(context, PrevService.class);
        prevIntent.putExtra("parm", "PREVSERVICE");
        PendingIntent Pprenntent = PendingIntent.getService(context,0,prevIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        Intent nextIntent = new Intent(context, NextService.class);
        nextIntent.putExtra("parm", "NEXTSERVICE");
        PendingIntent Pnextintent = PendingIntent.getService(context,0,nextIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main_app_widget);

        // btnSetting opens the splash screen, the middle button sends OPENDOORSERVICE to
        // WidgetService, and the left and right buttons step the selection through PrevService and
        // NextService.
        views.setOnClickPendingIntent(R.id.btnSetting, pendingIntent);
        views.setOnClickPendingIntent(R.id.btnmainactivity, Popenintent);
        views.setOnClickPendingIntent(R.id.btnLockleft, Pprenntent);
        views.setOnClickPendingIntent(R.id.btnLockright, Pnextintent);

        CharSequence widgetText = context.getString(R.string.appwidget_text);

        dbManager = new WidgetDBManager(context);

        List<WidgetSaveUserData> saveUserDataList = dbManager.query();
        if(saveUserDataList.size()>0)
        {
            SharedPreferences sp = context.getSharedPreferences("ANLOCKSHARE",Context.MODE_PRIVATE);
            // Defaults to the first lock when no selection was ever saved.
            int curindexlock = sp.getInt("curindexlock", 0);
            views.setTextViewText(R.id.appwidget_text, widgetText);

            // A selection past the end (locks removed since it was made) shows as not available.
            WidgetSaveUserData curSaveuser = curindexlock < saveUserDataList.size() ? saveUserDataList.get(curindexlock) : null;
            views.setTextViewText(R.id.btnWidgetText, curSaveuser != null ? String.format("%s", curSaveuser.getDevicename().trim()) : context.getString(R.string.not_available));
        }
        else
        {
            // With no stored locks the title text is not set, only the lock name shows as not
            // available.
            views.setTextViewText(R.id.btnWidgetText, context.getString(R.string.not_available));
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

        // Started after the update: from the background (API 26+) startService throws
        Intent intentService = new Intent();
        intentService.setClass(context, WidgetService.class);
        context.startService(intentService);
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An exception from one widget stops the loop, so later ids in the array are not updated,
        // and it is swallowed silently.
        try {
            // There may be multiple widgets active, so update all of them
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }catch (Exception e)
        {

        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Delegating to the superclass is what dispatches update broadcasts to onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
    /**
     * Broadcasts the WidgetUartService action with the given int code under its KEY_USR_ACTION
     * extra.
     */
    private void postAction(Context context, int usr_action)
    {
        Intent actionIntent = new Intent(WidgetUartService.USR_ACTION);
        actionIntent.putExtra(WidgetUartService.KEY_USR_ACTION, usr_action);
        context.sendBroadcast(actionIntent);
    }
    /**
     * serviceName must be a fully qualified class name; it is compared with the class of each of
     * up to 40 running services reported by ActivityManager.
     */
    public boolean isServiceWork(Context mContext, String serviceName)
    {
        boolean isWork = false;
        ActivityManager myAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(40);
        if (myList.size() <= 0)
        {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName();
            if (mName.equals(serviceName))
            {
                isWork = true;
                break;
            }

        }
        return isWork;
    }
}

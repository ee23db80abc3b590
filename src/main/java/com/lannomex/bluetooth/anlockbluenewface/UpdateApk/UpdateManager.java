/*
 * Checks a server for a newer build of the app, downloads the package into the public Downloads
 * directory and opens the system installer for it. checkUpdate and downloadPackage each do their
 * network work on a new background thread and post message codes to updateHandler, which turns
 * them into UpdateCallback calls on the thread that built the manager. The fields newVersion,
 * updateInfo, hasNewVersion, progress and canceled are written by those threads and read by the
 * handler. The expected order is checkUpdate, then downloadPackage (optionally cancelDownload),
 * then update or update7 after downloadCompleted(true); every install and download path rejects a
 * package whose name or signatures differ from the installed app.
 */
package com.lannomex.bluetooth.anlockbluenewface.UpdateApk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateManager {
    /**
     * Filled once by getCurVersion in the constructor; only curVersionCode takes part in the
     * comparison in checkUpdate.
     */
    private String curVersion;
    private int curVersionCode;

    private String newVersion;
    private String newVerText = "";
    /**
     * Parsed from the server's "verCode" string; set to -1 when the first JSON entry lacks a
     * readable field.
     */
    private int newVersionCode;
    private String updateInfo;

    private Context ctx;

    private UpdateCallback callback;

    /**
     * Percentage written by the download thread just before each UPDATE_DOWNLOADING message and
     * read by the handler when it delivers that message.
     */
    private int progress;

    private File savePath;

    /**
     * Polled by the download loop after each written chunk, so a cancel takes effect at the next
     * 512-byte boundary.
     */
    private Boolean canceled;

    /**
     * Null until checkUpdate first runs, which resets it to false before starting its thread.
     */
    private Boolean hasNewVersion;

    public static final String UPDATE_SAVENAME = "anlockupdate.apk";
    public static final String UPDATE_APKNAME = "lannomex.apk";
    public static final String UPDATE_SERVER = "http://203.0.113.10";
    /**
     * Both URLs are built on UPDATE_SERVER so that onServer can swap that prefix for a stored
     * server while keeping the path.
     */
    public static final String UPDATE_CHECKURL = UPDATE_SERVER + "/update/update_version.txt";
    public static final String UPDATE_DOWNURL = UPDATE_SERVER + "/update/lannomex.apk";

    /**
     * Message codes for updateHandler; each one maps to exactly one UpdateCallback method.
     */
    private static final int UPDATE_CHECKCOMPLETED  = 1;
    private static final int UPDATE_DOWNLOADING     = 2;
    private static final int UPDATE_DOWNLOAD_ERROR  = 3;
    private static final int UPDATE_DOWNLOAD_COMPLETED = 4;
    private static final int UPDATE_DOWNLOAD_CANCELED = 5;

    /**
     * Implemented by the caller; every method is invoked from updateHandler, never from the worker
     * threads directly.
     */
    public interface UpdateCallback {
        void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateVersion, CharSequence updateInfo);
        void downloadProgressChanged(int progress);
        void downloadCompleted(Boolean sucess, CharSequence errorMsg);
        void downloadCanceled();
    }

    public UpdateManager(Context context, UpdateCallback callback) {
        this.ctx = context;
        this.callback = callback;
        // The downloaded package is stored in and later installed from this directory under
        // UPDATE_SAVENAME.
        this.savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        this.canceled = false;
        getCurVersion();
    }

    public String getNewVersionName() {
        return newVersion;
    }

    public String getUpdateInfo() {
        return  updateInfo;
    }

    /**
     * If the package manager cannot find this app, fixed built-in values stand in so that
     * comparisons still have a number.
     */
    private void getCurVersion() {
        try {
            PackageInfo pInfo = this.ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            this.curVersion = pInfo.versionName;
            this.curVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("update", ex.getMessage());
            this.curVersion = "1.1.1000";
            this.curVersionCode = 111000;
        }
    }

    /** The url on the update server of the setting UPDATESERVER (ANLOCKSHARE), the given one by default. */
    private String onServer(String url) {
        // The url must begin with UPDATE_SERVER: only its length is cut off, not checked, and the
        // remainder such as "/update/update_version.txt" is appended to the stored server.
        String server = ctx.getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE).getString("UPDATESERVER", UPDATE_SERVER);
        return server + url.substring(UPDATE_SERVER.length());
    }

    /**
     * Expects a JSON array whose first object holds "verCode", "verName", "verTextCN" and
     * "verTextEN"; for example an installed versionCode of 20 and a server "verCode" of "21"
     * yields hasNewVersion true, while "20" leaves it false.
     */
    public void checkUpdate() {
        hasNewVersion = false;
        new Thread() {
            public void run() {
                Log.i("@@@@@", ">>>>>>>>>>>>>>>>>>>>>>>>>>>getServerVerCode() ");
                try {
                    String verjson = NetHelper.httpStringGet(onServer(UPDATE_CHECKURL));
                    Log.i("@@@@", verjson + "**************************************************");
                    JSONArray array = new JSONArray(verjson);
                    // An empty array leaves the previous version fields untouched and reports no
                    // update.
                    if (array.length() > 0) {
                        JSONObject obj = array.getJSONObject(0);
                        try {
                            newVersionCode = Integer.parseInt(obj.getString("verCode"));
                            newVersion = obj.getString("verName");
                            // Only the country code "CN" selects the Chinese text; any other
                            // country, including an empty one, selects the English text.
                            String country = Locale.getDefault().getCountry();
                            if(country.trim().equals("CN"))
                            {
                                updateInfo = obj.getString("verTextCN");
                            }
                            else
                            {
                                updateInfo = obj.getString("verTextEN");
                            }

                            Log.i("newVerCode",newVersionCode+"@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
                            Log.i("newVerName",newVersion+"@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

                            if(newVersionCode > curVersionCode)
                            {
                                hasNewVersion = true;
                            }
                        } catch (Exception e) {
                            newVersionCode = -1;
                            newVersion = "";
                            updateInfo = "";
                        }
                    }
                } catch (Exception ex) {
                    Log.e("update", String.valueOf(ex.getMessage()));
                }
                // Sent on every path, including network or JSON failures, so each checkUpdate call
                // produces exactly one checkUpdateCompleted.
                updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
            }
        }.start();
    }

    /**
     * Created with the no-argument constructor during construction, so it binds to the
     * constructing thread's Looper and that thread must have one.
     */
    Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_CHECKCOMPLETED:
                    callback.checkUpdateCompleted(hasNewVersion, newVersion, updateInfo);
                    break;
                case UPDATE_DOWNLOADING:
                    callback.downloadProgressChanged(progress);
                    break;
                case UPDATE_DOWNLOAD_COMPLETED:
                    callback.downloadCompleted(true, "");
                    break;
                case UPDATE_DOWNLOAD_CANCELED:
                    callback.downloadCanceled();
                    break;
                case UPDATE_DOWNLOAD_ERROR:
                    // msg.obj carries the error text; for exceptions it is getMessage(), which may
                    // be null.
                    callback.downloadCompleted(false, (CharSequence) msg.obj);
                    break;
            }
        }
    };

    /**
     * Returns true only when the file parses as a package, carries at least one signature, has
     * this app's package name and its signature array equals the installed one element by element;
     * any exception, such as a missing file, yields false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !ctx.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo own = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(own.signatures, archive.signatures);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Hands a file URI to the installer; update7 is the variant that switches to a FileProvider
     * content URI on Android N and later.
     */
    public void update() {
        File apkFile = new File(savePath, UPDATE_SAVENAME);
        if (!isSignedLikeThisApp(apkFile)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        ctx.startActivity(intent);
    }

    public void update7(){
        try {
            File ApkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) , UPDATE_SAVENAME);
            if (!isSignedLikeThisApp(ApkFile)) {
                return;
            }

            // From Android N on, the file is shared through the FileProvider authority, and the
            // read grant lets the installer open it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(ctx, "com.lannomex.bluetooth.anlockbluenewface.fileprovider", ApkFile);//在AndroidManifest中的android:authorities值
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                ctx.startActivity(intent);
            } else {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(ApkFile), "application/vnd.android.package-archive");
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(install);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * exec starts the process and returns without waiting for it; only a failure to start it is
     * caught and printed.
     */
    public void setPermission() {
        String command = "chmod 777 " + savePath.getPath();

        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    public void downloadPackage() {
        // Reset before the thread starts so a cancel from an earlier download does not stop this
        // one at its first chunk.
        canceled = false;
        new Thread() {
            public void run() {
                try {
                    URL url = new URL(onServer(UPDATE_DOWNURL));
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.connect();
                    // -1 when the server sends no Content-Length, which makes the computed
                    // progress negative.
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();

                    File ApkFile = new File(savePath, UPDATE_SAVENAME);
                    // An older package is removed first, so a failed download never leaves the
                    // previous file under the same name.
                    if (ApkFile.exists()) {
                        ApkFile.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(ApkFile);
                    boolean completed = false;
                    int count = 0;
                    byte buf[] = new byte[512];

                    // Each pass posts progress, including the final read at end of stream; for
                    // example with length 2048, after three 512-byte reads count is 1536 and
                    // progress is 75.
                    do {
                        int numread = is.read(buf);
                        // The end-of-stream read returns -1, which must not be subtracted from the
                        // byte count.
                        count += Math.max(numread, 0);
                        progress = (int)(((float)count / length) * 100);
                        updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOADING));
                        if (numread <= 0) {
                            completed = true;
                            break;
                        }
                        fos.write(buf, 0, numread);
                    } while (!canceled);
                    // Reported only when the cancel came before the end of the stream; a canceled
                    // download keeps its partial file and no signature check is made.
                    if (canceled && !completed) {
                        updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED);
                    }
                    fos.close();
                    is.close();
                    if (completed) {
                        // The signature is verified only once the whole file is written; a
                        // mismatch deletes the file and reports it as a download error.
                        if (isSignedLikeThisApp(ApkFile)) {
                            updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
                        } else {
                            ApkFile.delete();
                            updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, "Package signature does not match the installed application"));
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage()));
                } catch(IOException e) {
                    e.printStackTrace();
                    updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage()));
                }
            }
        }.start();
    }

    /**
     * Only sets the flag; the download thread notices it after its current chunk and then sends
     * UPDATE_DOWNLOAD_CANCELED.
     */
    public void cancelDownload() {
        canceled = true;
    }
}

/*
 * Keeps one background login session to a server through a DCoreTask, turns received messages into
 * notifications and launcher badge counts, and reports login and connection results to one bound
 * client listener. Login info comes from the "accountInfo" preference on start or from the
 * binder's login call; both set storedLoginInfo and post asyncLogin on the service's handler. The
 * task reports back through the WebSocketDelegate callbacks. A login on a connected socket saves
 * the info and sets an alarm. A closed connection retries after three seconds unless logout or one
 * of three error codes cleared isReconnect. isLogining and isLogouting drop overlapping login and
 * logout calls.
 */
package com.ellerix.background.notification;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DCoreService extends Service implements WebSocketDelegate {
    private final String TAG = "DCoreService";
    private CloudLogger logger = null;
    private DCoreTask task = null;
    /**
     * Read by onConnectionClose to decide whether asyncLogin is posted again after 3 s; set true
     * by each new task start and false by logoutDCore or the three non-retry codes.
     */
    private boolean isReconnect = true;
    /**
     * Every deferred login goes through this handler, so removeCallbacks(asyncLogin) in logout,
     * login success and destroy cancels any pending retry.
     */
    private Handler handler = new Handler();
    /**
     * Channel id created by initialChannel and set on each notification on API 26 and later.
     */
    private final String priceReachChannel = "DCore_PriceReachChannel";
    /**
     * Login info for the current or next attempt; asyncLogin logs in with a copy of it, and
     * onLoginSuccess and onSignatureUpdated write it to the "accountInfo" preference.
     */
    private JSONObject storedLoginInfo = null;
    /**
     * Single client callback set through the binder's setListener; it stays null until a client
     * sets one, so each use is guarded.
     */
    private IDCoreListener dcoreListener = null;
    /**
     * Set by logoutDCore and cleared when a new task starts; when set and no reconnect follows,
     * onConnectionClose deletes the saved account info.
     */
    private boolean isClearAccount = false;
    /**
     * True from task start until success, failure or close; loginDCore drops calls while it is
     * set, and onLoginFail reports to the client only while it is set.
     */
    private boolean isLogining = false;
    /**
     * True while a logout waits for its task to disconnect; reset by the next login result or by
     * the final close that clears the account.
     */
    private boolean isLogouting = false;
    /**
     * One shared Runnable instance, so the same object can be posted and later removed from the
     * handler.
     */
    private Runnable asyncLogin = this::loginDCore;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an intent with extra "type" equal to "manualLogin" counts as manual; a null intent,
        // as sent when the system restarts a sticky service, takes the stored-account path.
        boolean isManualLogin = false;
        if(intent != null) {
            if(intent.hasExtra("type"))
                isManualLogin = "manualLogin".equals(intent.getStringExtra("type"));
        }

        // A new logger is made on each start command; when ready it broadcasts "startReceiver"
        // with its project, account and server.
        logger = new CloudLogger(new CloudLogger.LoggerListener() {
            @Override
            public void onLoggerReady() {
                Intent readyIntent = new Intent("startReceiver");
                readyIntent.putExtra("project", DCoreService.this.logger.getProject());
                readyIntent.putExtra("account", DCoreService.this.logger.getAccount());
                readyIntent.putExtra("loggerServer", DCoreService.this.logger.getLoggerServer());
                sendBroadcast(readyIntent);
            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DCoreService.this);

        String project = preferences.getString("project", null);
        if(project != null) {
            logger.setProject(project);
        }

        Log.i(TAG, "DCoreService started");
        logger.log("DCoreService started");
        logger.log("Startup service wake up timer");

        initialChannel();

        String accountInfo = preferences.getString("accountInfo", null);
        // With no stored account info, the listener is told of a -1000 failure, but only if a
        // client has already bound and set one. With stored account info, a live connection is kept.
        if(isManualLogin || accountInfo == null) {
            if(!isManualLogin) {
                try {
                    if(dcoreListener != null) {
                        dcoreListener.onLoginFail(-1000, "Login parameter is null");
                    }
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
                Log.i(TAG, "Login parameter is null");
            }
        } else if(!isConnectionConnected()) {
            try {
                // If the saved string is not valid JSON, the catch logs it and no login is posted.
                storedLoginInfo = new JSONObject(accountInfo);
                handler.post(asyncLogin);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex.getCause());
                logger.error("Send login command fail: " + ex.getMessage());
            }
        }

        // START_STICKY makes the system recreate the service after it is killed, calling this
        // method again, usually with a null intent.
        return Service.START_STICKY;
    }

    /**
     * 初始化消息通道
     */
    private void initialChannel() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    priceReachChannel, //id
                    "PriceReachChannel", //名稱
                    NotificationManager.IMPORTANCE_HIGH); //重要程度
            channel.setDescription("Background"); //描述

            channel.enableLights(true); //燈
            channel.enableVibration(true); //震動
            channel.setShowBadge(true);

            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            if(manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * 登入 D Core Server
     */
    private void loginDCore() {
        try {
            // Passes a copy, because loginDCore(JSONObject) reassigns storedLoginInfo from its
            // argument.
            loginDCore(new JSONObject(storedLoginInfo.toString()));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 登入 D Core Server
     * @param loginInfo 登入資訊
     */
    public void loginDCore(JSONObject loginInfo) {
        boolean isCanLogin;

        Log.i(TAG, "Send login command.");
        // Example of the guards below: a second call during a running attempt returns at the
        // isLogining check, so only one task runs at a time.
        if(loginInfo == null) {
            Log.i(TAG, "Login parameter is null.");
            return;
        }
        if(isLogining){
            Log.i(TAG, "Last login is continue.");
            return;
        }

        // A task whose socket has dropped is discarded, so the else branch starts a fresh one.
        if (task != null){
            if (!task.isSocketConnected()) task = null;
        }

        // Here task is non-null only if its socket was connected, so the old session is detached
        // and logged out, the new info kept, and asyncLogin posted 3 s later. logoutDCore runs
        // before the post, so its removeCallbacks does not cancel this retry.
        if (task != null) {
            isCanLogin = task.isSocketConnected();
            task.removeDelegate();
            if (isCanLogin) logoutDCore("LoginProcess");

            // 登入資訊含簽章, 不寫入記錄
            Log.d(TAG, "Login parameter received.");
            try {
                storedLoginInfo = new JSONObject(loginInfo.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            handler.postDelayed(asyncLogin, 3000);
        } else {
            // Reset for the new attempt: login in progress, account kept, reconnect allowed.
            isLogining = true;
            isClearAccount = false;
            isReconnect = true;
            try {
                storedLoginInfo = new JSONObject(loginInfo.toString());
                Log.d(TAG, "Login with stored login info.");
                logger.log("Login with stored login info.");

                // The service passes itself as delegate, so the task's results arrive in the
                // callbacks below.
                task = new DCoreTask(logger, this);
                task.execute(storedLoginInfo);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 登出 D Core Server
     */
    @SuppressLint("ApplySharedPref")
    public void logoutDCore(String src) {
        // While an earlier logout still waits for its disconnect, later calls only log.
        if(isLogouting){
            Log.e(TAG, "Call logout from " + src + ", but it's logout");
            return;
        }
        Log.e(TAG, "Call logout from " + src);
        // Marks the account to be forgotten once the connection closes without a reconnect.
        isClearAccount = true;
        // isLogouting becomes true only when a task exists to disconnect; with no task, a pending
        // retry is cancelled and the stored account info is removed here.
        isLogouting = false;
        // With reconnect off, the close that follows disconnect is final, and onConnectionClose
        // then deletes the account info.
        isReconnect = false;
        handler.removeCallbacks(asyncLogin);
        if(task != null){
            isLogouting = true;
            task.disconnect(true);
        }else{
            // commit writes synchronously, so the account is gone before the method returns.
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("accountInfo").commit();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Service is binded");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Reloads the saved login info into the field; a parse failure leaves it null.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String accountInfo = preferences.getString("accountInfo", null);
        if(accountInfo != null){
            try {
                storedLoginInfo = new JSONObject(accountInfo);
            } catch (JSONException ex) {
                ex.printStackTrace();
                storedLoginInfo = null;
            }
        }

        // The connection and any pending retry end with the service.
        handler.removeCallbacks(asyncLogin);
        if(task != null){
            task.removeDelegate();
            task.disconnect(true);
        }

        if(logger != null){
            logger.setRunning(false);
            logger.log("DCoreService is shut down");
        }

        Log.i(TAG, "DCoreService is shut down");
        // Tells other components by broadcast that the service has stopped.
        sendBroadcast(new Intent("DCoreServiceDestroyed"));

        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.O)
    @SuppressWarnings("deprecation")
    public void createNotification(String title, JSONObject params) {
        try {
            // App name and icons are looked up by name at run time in the host package.
            int stringId = getResources().getIdentifier("app_name", "string", getPackageName());
            String appName = getResources().getString(stringId);

            // Icon lookup tries notify_icon, then icon, each first as drawable and then as mipmap;
            // getIdentifier returns 0 when a name is missing, which moves on to the next
            // candidate.
            int smallIcon = getResources().getIdentifier("notify_icon", "drawable", getPackageName());
            if (smallIcon == 0)
                smallIcon = getResources().getIdentifier("notify_icon", "mipmap", getPackageName());
            if (smallIcon == 0)
                smallIcon = getResources().getIdentifier("icon", "drawable", getPackageName());
            if (smallIcon == 0)
                smallIcon = getResources().getIdentifier("icon", "mipmap", getPackageName());

            @SuppressWarnings("rawtypes")
            Class klass = Class.forName(String.format("%s.MainActivity", getPackageName()));

            Intent mainIntent = new Intent(this, klass);
            if(params != null){
                // The message's userInfo travels as a JSON string in the "param" extra.
                mainIntent.putExtra("param", params.toString());
            }

            // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same
            // PendingIntent, and each new one overwrites its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(appName)
                    .setContentText(title)
                    .setSmallIcon(smallIcon)
                    .setContentIntent(pendingIntent);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setBadgeIconType(Notification.BADGE_ICON_SMALL)
                        .setChannelId(priceReachChannel);
            }

            Log.i(TAG, "popup message: " + title + ", id: " + smallIcon);
            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The notification is removed once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // nextInt(999999) + 1 gives an id from 1 to 999999, so notifications normally stack
            // instead of replacing one another; two can still draw the same id.
            Random random = new Random();
            int randomValue = random.nextInt(999999) + 1;
            if (notificationManager != null) {
                notificationManager.notify(randomValue, notification);
            }else{
                Log.e(TAG, "Cannot get notification manager");
                logger.error("Cannot get notification manager");
            }
        } catch (ClassNotFoundException ex) {
            Log.e(TAG, "Cannot find MainActivity");
            logger.error("Cannot get notification manager");
        }
    }

    /**
     * 設定 Badge 數量
     * @param context 上下文
     * @param count 數量
     */
    public void setBadge(Context context, int count) {
        // With no launcher activity for this package, neither the badge broadcast nor the cancel
        // happens.
        String launcherClassName = getLauncherClassName(context);
        if (launcherClassName == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);

        // A count of 0 also removes every notification this app has posted.
        if(count == 0){
            NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if(mgr != null) mgr.cancelAll();
            else Log.e(TAG, "Cannot find \"NotificationManager\"");
        }

        context.sendBroadcast(intent);
    }

    /**
     * 取得 Launcher Class Name
     * @param context 上下文
     * @return 名稱
     */
    public String getLauncherClassName(Context context) {
        PackageManager packageManager = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Returns the first launcher activity whose package equals this one, ignoring case, or
        // null if none does.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        for(ResolveInfo resolveInfo : resolveInfoList) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    @Override
    public void onAccountReady(){
        // Ignored when the task or logger is gone; otherwise the task's account is passed to the
        // logger.
        if(task == null) return;
        if(logger == null) return;

        String account = task.getAccount();
        Log.i(TAG, "Store account: " + account);
        logger.setAccount(account);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onLoginSuccess(String host, String token){
        // A session is up, so any pending retry is cancelled.
        this.handler.removeCallbacks(asyncLogin);
        isLogining = false;
        isLogouting = false;

        // The info is saved only while the socket is still connected; storedLoginInfo is what this
        // task was started with, unless a later login call replaced it, and the next service start
        // logs in again from it.
        if(task != null) {
            if(task.isSocketConnected()){
                AlarmReceiver.setAlarm(getApplicationContext(), true);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DCoreService.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("accountInfo", storedLoginInfo.toString());
                editor.commit();

                try {
                    // Subscribe is sent only after the account info is saved.
                    task.sendSubscribeCommand();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                if(dcoreListener != null){
                    try {
                        dcoreListener.onLoginSuccess(0, "登入成功", host, token);
                    } catch (RemoteException ex){
                        ex.printStackTrace();
                    }
                }
            }else{
                Log.e(TAG, "Websocket is disconnect.");
                logger.error("Websocket is disconnect.");
            }
        }else{
            Log.e(TAG, "DCoreTask is not existed");
            logger.error("DCoreTask is not existed");
        }
    }

    @Override
    public void onLoginFail(HashMap<String, String> body) {
        // The client is told only about an attempt in progress. errno falls back to -1000 when
        // Code is missing or not an integer: Code "401" gives 401, "x" gives -1000.
        if(isLogining && dcoreListener != null) {
            int errno = -1000;
            if (body.containsKey("Code")) {
                String errStr = body.get("Code");
                if (errStr != null) {
                    try {
                        errno = Integer.parseInt(errStr);
                    } catch (NumberFormatException ex) {
                        Log.e(TAG, ex.getMessage(), ex.getCause());
                    }
                }
            }
            try {
                dcoreListener.onLoginFail(errno, "Login fail");
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        // Both flags are cleared on every failure, so the next login or logout call is accepted.
        isLogouting = false;
        isLogining = false;
    }

    @Override
    public void onReceiveMessage(String message, JSONObject userInfo, int badge){
        // Each message gives one notification plus a badge update with the count sent.
        createNotification(message, userInfo);
        setBadge(this, badge);
    }

    @Override
    public void onReceiveError(HashMap<String, String> message){
        // Only a SystemMessage entry is logged; other error contents are ignored.
        if(message == null) return;
        if(message.containsKey("SystemMessage")){
            Log.e(TAG, message.get("SystemMessage"));
            logger.error(message.get("SystemMessage"));
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint({"DefaultLocale", "ApplySharedPref"})
    public void onConnectionClose(HashMap<String, String> message){
        // Code is parsed as in onLoginFail; errStr keeps the raw text for the code check and the
        // log, so Code "abc" logs "abc" with errno -1000.
        isLogining = false;
        int errno = -1000;
        String errStr = null;
        if(message.containsKey("Code")){
            errStr = message.get("Code");
            if(errStr != null) {
                try {
                    errno = Integer.parseInt(errStr);
                } catch (NumberFormatException ex){
                    Log.e(TAG, ex.getMessage(), ex.getCause());
                }
            }
        }

        // 這些錯誤碼不再重新連線
        if(ACCOUNT_IS_WRONG.equals(errStr) || COMPANY_NOT_EXIST.equals(errStr) || PRODUCT_NOT_EXIST.equals(errStr)){
            isReconnect = false;
        }

        Log.d(TAG, "Connection close. Is reconnect: " + isReconnect);

        // 通知連線已關閉
        if(dcoreListener != null) {
            try {
                String errMsg = "未知錯誤";
                // Message wins over SystemMessage; with neither, the default text is sent.
                if(message.containsKey("Message")) errMsg = message.get("Message");
                else if(message.containsKey("SystemMessage")) errMsg = message.get("SystemMessage");

                dcoreListener.onConnectionClose(errno, errMsg);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }

        long id = -1L;
        // The closed task is cancelled and dropped so the retry's loginDCore builds a new one; id
        // stays -1 when there was none.
        if(task != null){
            id = task.getTaskId();
            task.cancel(true);
            task = null;
        }

        String errMsg;
        // For example, Code 500 with reconnect on logs "Task[7] disconnect with code: 500, try
        // again after 3s" for task 7, then logs in again from storedLoginInfo.
        if(isReconnect){
            errMsg = String.format("Task[%d] disconnect with code: %s, try again after 3s", id, errStr);
            handler.postDelayed(asyncLogin, 3000);
        }else{
            errMsg = String.format("Task[%d] Disconnect with code: %s", id, errStr);
            if(dcoreListener != null){
                try {
                    dcoreListener.onLoginFail(errno, "Login fail");
                } catch (RemoteException ex){
                    ex.printStackTrace();
                }
            }

            // 清除帳號資訊
            if(isClearAccount){
                // Only a close after logoutDCore deletes the saved account; a close from a
                // non-retry code keeps it.
                isLogouting = false;
                Log.i(TAG, "Clear account information");
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DCoreService.this);

                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("accountInfo");
                editor.commit();
            }
        }
        Log.e(TAG, errMsg);
        logger.error(errMsg);
    }

    /**
     * 取得連線狀態
     * @return 是否連線中
     */
    public boolean isConnectionConnected(){
        return task != null && task.isSocketConnected();
    }

    @Override
    public void onUpdateBadge(int count){
        setBadge(this, count);
    }

    /**
     * Replaces Signature.Args.sig in storedLoginInfo and saves it only when both levels are JSON
     * objects, as in {"Signature":{"Args":{"sig":"old"}}}; in every case the client is then told
     * of the new signature.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public void onSignatureUpdated(String signature){
        try{
            // 檢查存放的登入資訊是否存在且格式正確
            if(storedLoginInfo.has("Signature")){
                if(storedLoginInfo.get("Signature") instanceof JSONObject){
                    if(storedLoginInfo.getJSONObject("Signature").has("Args")){
                        if(storedLoginInfo.getJSONObject("Signature").get("Args") instanceof JSONObject){
                            // 將登入資訊內Signature的sig替換成新的
                            storedLoginInfo.getJSONObject("Signature").getJSONObject("Args").put("sig", signature);

                            // 將更改過的資訊儲存至本機
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(DCoreService.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("accountInfo", storedLoginInfo.toString());
                            editor.commit();
                        }
                    }
                }
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }

        // 通知 Client Signature 有更新
        if(dcoreListener != null) {
            try {
                dcoreListener.updateSignature(signature);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Binder handed out by onBind; login posts to the handler instead of logging in directly on
     * the caller's thread.
     */
    private IDCoreServiceInterface.Stub mBinder = new IDCoreServiceInterface.Stub() {
        public void login(String loginInfo){
            try {
                // Replaces storedLoginInfo; invalid JSON is logged and nothing is posted.
                storedLoginInfo = new JSONObject(loginInfo);
                handler.post(asyncLogin);
            } catch (Exception ex){
                ex.printStackTrace();
                Log.e("DCoreService", ex.getMessage());
                if (logger != null) {
                    logger.error("Send login command fail: " + ex.getMessage());
                }else{
                    Log.e(TAG, "Logger not ready");
                }
            }
        }
        public void logout(){
            logoutDCore("Plugin");
        }

        @Override
        public void setForegroundStatus(boolean active){ }

        @Override
        public void setProject(String project){
            if (logger != null) {
                logger.setProject(project);
            }else{
                Log.e(TAG, "Logger not ready");
            }
        }

        @Override
        public void setLoggerServer(String server){
            logger.setLoggerServer(server);
        }

        @Override
        public boolean isConnected(){
            return isConnectionConnected();
        }

        @Override
        public void setListener(IDCoreListener listener){
            // Only one listener is held: a later call replaces the earlier one, and null clears
            // it.
            DCoreService.this.dcoreListener = listener;
        }
    };
}

/*
 * Runs one push-notification session over a WebSocket. doInBackground takes a login JSON object,
 * and connect picks a signing adaptor from its Signature type, fetches an ACS token through it and
 * opens the socket, blocking until the attempt ends. The server then drives the login: a
 * dispatcher init code is signed by the adaptor and answered with an acstk.login command, and the
 * ac reply decides success, sets the ping interval and asks for lost notifications. BGInfo
 * messages become badge and message callbacks on the WebSocketDelegate, and each notification with
 * a user id is acknowledged with a delete command. All outgoing commands pass through send, which
 * logs them and writes them as MessagePack frames tagged with 'M'.
 */
package com.ellerix.background.notification;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ellerix.background.notification.adaptor.Adaptor;
import com.ellerix.background.notification.adaptor.ITSAdaptor;
import com.ellerix.background.notification.adaptor.TACAdaptor;
import com.ellerix.background.notification.adaptor.TCoreAdaptor;
import com.ellerix.background.notification.adaptor.WechatAdaptor;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.jackson.dataformat.MessagePackFactory;

/**
 * One instance per session; the fields loginInfo, adaptor, acsToken and signatureInfo are set by
 * connect before the client exists, so the socket callbacks can read them.
 */
public class DCoreTask extends AsyncTask<JSONObject, Void, Boolean> {
    private final String TAG = "DCoreTask";
    private final CloudLogger logger;
    private String company;
    private String product;
    private JSONObject loginInfo = null;
    private WebSocketClient conn = null;
    private Adaptor adaptor = null;
    private WebSocketDelegate delegate = null;
    private String deviceToken;
    private String appId;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the task; the first ping and every reschedule go through it.
     */
    private Handler handler = new Handler();
    private String acsToken;
    /**
     * Construction time in milliseconds, used here to tag log lines and exposed through getTaskId.
     */
    private long taskId;
    /**
     * Milliseconds between pings; starts at 300000 (five minutes) and is replaced by the login
     * reply's PING_TIME, or by half its IDLE_TIMEOUT.
     */
    private int pingInterval = 300000;
    /**
     * Set to true only by a login reply with code 1 and never reset in this class; it gates pings
     * and picks between the two error paths in onError.
     */
    private boolean isLogin = false;
    /**
     * Texts for the result codes of an acstk.login reply; analysisACCommand looks codes up here
     * and uses a fixed fallback text for codes not listed.
     */
    private HashMap<Integer, String> ACMessageMap = new HashMap<Integer, String>(){
        {
            put(1,"\u767b\u5165\u6210\u529f");
            put(-11,"\u7cfb\u7edf\u95ee\u9898\uff0c\u975e SSL \u8fde\u7ebf");
            put(-12,"\u767b\u5165\u4e2d" );
            put(-99,"\u7cfb\u7edf\u65e0\u56de\u5e94\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u8def\u8fde\u7ebf\u662f\u5426\u6b63\u5e38" );
            put(-200,"\u8d26\u53f7\u6216\u5bc6\u7801\u9519\u8bef" );
            put(-500,"\u8d26\u53f7\u65e0\u6743\u9650\uff0c\u8bf7\u6d3d\u8be2\u670d\u52a1\u4eba\u5458" );
            put(-610,"\u516c\u53f8\u4ee3\u53f7\u4e0d\u5b58\u5728" );
            put(-630,"\u4ea7\u54c1\u4ee3\u53f7\u4e0d\u5b58\u5728" );
            put(-651,"\u53ef\u7528\u8fde\u7ebf\u6570\u8d85\u8fc7\u8d26\u53f7\u4e0a\u9650" );
            put(-653,"\u8d85\u8fc7Token\u4e0a\u9650" );
            put(-654,"\u8d85\u8fc7\u5e10\u53f7\u4f7f\u7528\u91cf\u4e0a\u9650" );
            put(-655,"\u8d85\u8fc7\u4ea7\u54c1\u4f7f\u7528\u91cf\u4e0a\u9650" );
            put(-700,"\u5355\u6b21\u9a8c\u8bc1\u4ee4\u724c\u5df2\u5931\u6548" );
            put(-710,"\u7b2c\u4e09\u65b9\u8d44\u8baf\u7b7e\u7ae0\u9a8c\u8bc1\u5931\u8d25" );
            put(-1000,"\u5176\u4ed6\u672a\u77e5\u9519\u8bef");
        }
    };
    /**
     * Name of the chosen adaptor type; only "TCore" changes behaviour, adding an Account to the
     * signing args and reporting the new signature to the delegate.
     */
    private String loginType = null;
    /**
     * The Signature object from the login info; its type picks the adaptor and its Args seed the
     * signing arguments.
     */
    private JSONObject signatureInfo;
    /**
     * The code a close reports: a refused login's code, so that -200, -610 and -630 stop the reconnect.
     */
    private String closeCode = "-1000";

    /**
     * Stores the logger and delegate only; nothing connects until the task is executed.
     */
    DCoreTask(CloudLogger cloudLogger, WebSocketDelegate webSocketDelegate){
        logger = cloudLogger;
        delegate = webSocketDelegate;
        taskId = System.currentTimeMillis();
    }

    long getTaskId(){
        return this.taskId;
    }

    /**
     * True while a client exists and is not closed; it gates sending and decides whether the ping
     * timer keeps rescheduling.
     */
    boolean isSocketConnected(){
        return conn != null && !conn.isClosed();
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Returns false only when no argument is given; otherwise it returns true even if connect
     * failed, because connect reports failures through the delegate instead of a return value.
     */
    @Override
    protected Boolean doInBackground(JSONObject... param) {
        if(param.length == 0){
            Log.e(TAG, "Login without parameter");
            logger.error("Login without parameter");

            return false;
        }

        // DeviceToken is kept only when it is a string; otherwise it stays null and the subscribe
        // ids fall back to the bare "@sub" and "@unsub".
        loginInfo = param[0];

        // Get deviceToken
        try {
            if(loginInfo != null && loginInfo.has("DeviceToken") && loginInfo.get("DeviceToken") instanceof String && loginInfo.getString("DeviceToken") != null){
                deviceToken = loginInfo.getString("DeviceToken");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Connect WebSocket
        connect();

        // connect has already blocked this background thread until the socket attempt ended; the
        // first ping is then scheduled after the default interval, and a login reply may replace
        // this schedule.
        handler.postDelayed(sendPingTimer, pingInterval);

        return true;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    /**
     * Reschedules itself only while the socket is connected, so one disconnect ends the chain
     * until a login reply posts it again.
     */
    private Runnable sendPingTimer = new Runnable() {
        @Override
        public void run() {
            if(isSocketConnected()){
                sendPingCommand();
                handler.postDelayed(sendPingTimer, pingInterval);
            }
        }
    };

    /**
     * Builds a dispatcher pnr command but sends it only after login; before that the timer still
     * runs and reschedules without sending.
     */
    private void sendPingCommand(){
        try {
            JSONObject pingCommand = new JSONObject();

            pingCommand.put("s", "dispatcher");
            pingCommand.put("c", "pnr");

            if (isLogin) {
                send(pingCommand);
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Keeps a fixed order: reset the old session, read the login fields, pick an adaptor, fetch
     * the ACS token, then open the socket. JSON and URI errors are caught at the end and reported
     * as login failures, while an interrupt only restores the thread's interrupt flag.
     */
    private void connect(){
        try {
            // close old connect
            disconnect(true);

            if(loginInfo == null){
                Log.e(TAG, "loginInfo is null");
                logger.error("loginInfo is null");

                return;
            }

            // The login info holds the signature, so only its field names are logged.
            String logString = String.format("login param: %s", loginInfo.names());
            Log.d(TAG, logString);
            logger.log(logString);

            /*signatureInfo*/
            if(loginInfo.has("Signature") && loginInfo.get("Signature") instanceof JSONObject){
                // Replaced only when a Signature object is present; otherwise the value from an
                // earlier connect stays.
                signatureInfo = loginInfo.getJSONObject("Signature");
                Log.d(TAG, "SignatureInfo: " + signatureInfo.optString("type"));
            }

            // Get and check dcore Address.
            if(!loginInfo.has("ServerAddress")){
                // Reported as a login failure only; unlike the adaptor and token failures below,
                // no close callback follows.
                if(delegate != null){
                    delegate.onLoginFail(new HashMap<String, String>(){{put("SystemMessage", "缺少DCore Address");}});
                }

                Log.e(TAG, "ServerAddress is null");
                logger.error("ServerAddress is null");

                return;
            }

            String dcoreServerAddress = loginInfo.getString("ServerAddress");
            Log.i(TAG, "ServerAddress: " + dcoreServerAddress);

            // Check tokenUrl
            String tokenUrl = null;
            // TokenUrl is optional; the adaptor receives null when it is absent or not a string.
            if(loginInfo.has("TokenUrl") && loginInfo.get("TokenUrl") instanceof String){
                tokenUrl = loginInfo.getString("TokenUrl");
            }

            if(loginInfo.has("Company") && loginInfo.get("Company") instanceof String){
                company =  loginInfo.getString("Company");
            }

            if(loginInfo.has("Product") && loginInfo.get("Product") instanceof String){
                product =  loginInfo.getString("Product");
            }

            if(loginInfo.has("AppId") && loginInfo.get("AppId") instanceof String){
                appId =  loginInfo.getString("AppId");
            }

            // A type counts only when the signature also has a Url; any other type, or a missing
            // Url, leaves adaptor as it was, which on a first connect means null and the Cannot
            // get ACSTK failure below.
            if (signatureInfo != null && signatureInfo.has("type")) {
                if ("TAC".equals(signatureInfo.getString("type")) && signatureInfo.has("Url")) {

                    loginType = "TAC";
                    adaptor = new TACAdaptor(loginInfo, tokenUrl);
                } else if ("WeChat".equals(signatureInfo.getString("type")) && signatureInfo.has("Url")) {

                    // Wechat.
                    loginType = "WeChat";
                    adaptor = new WechatAdaptor(loginInfo, tokenUrl);
                } else if ("ITS".equals(signatureInfo.getString("type")) && signatureInfo.has("Url")) {

                    loginType = "ITS";
                    adaptor = new ITSAdaptor(loginInfo, tokenUrl);
                } else if ("TCore".equals(signatureInfo.getString("type")) && signatureInfo.has("Url")) {

                    loginType = "TCore";
                    adaptor = new TCoreAdaptor(loginInfo, tokenUrl);
                }
            }

            // Raised before the token request, so the delegate hears of a chosen adaptor even if
            // the token fetch then fails.
            if (adaptor != null && delegate != null) {
                delegate.onAccountReady();
            }

            // getString throws if "Company" or "Product" is missing. The exception is caught at
            // the end of this method, which reports it to the delegate as a login failure.
            String comp = loginInfo.getString("Company");
            String prod = loginInfo.getString("Product");

            // Reached when no adaptor exists: the failure is reported both as a failed login and
            // as a closed connection, and the socket is never opened.
            if(adaptor == null) {

                Log.e(TAG, "Login fail. Cannot get ACSTK");
                logger.error("Login fail. Cannot get ACSTK");

                if (delegate != null) {
                    delegate.onLoginFail(new HashMap<String, String>() {{
                        put("SystemMessage", "Login fail. Cannot get ACSTK");
                    }});

                    delegate.onConnectionClose(new HashMap<String, String>() {{
                        put("SystemMessage", "Login fail. Cannot get ACSTK");
                    }});
                }

                return;
            }

            // Get the ACS token from the adaptor
            acsToken = adaptor.getACS_TK(comp, prod);

            // check ACSTK is exist
            if(acsToken == null){
                // Same double report when the adaptor returns no token; conn is left unchanged.
                Log.e(TAG, "Login fail. Response of \"API\" cgi doesn't contain ACSTK");
                logger.error("Login fail. Response of \"API\" cgi doesn't contain ACSTK");

                if(delegate != null){
                    delegate.onLoginFail(new HashMap<String, String>(){{put("SystemMessage", "Login fail. Response of \"API\" cgi doesn't contain ACSTK");}});
                    delegate.onConnectionClose(new HashMap<String, String>(){{put("SystemMessage", "Login fail. Response of \"API\" cgi doesn't contain ACSTK");}});
                }

                return;
            }

            // The anonymous client closes over dcoreServerAddress and reads the task's fields, so
            // its callbacks see the adaptor and token set just above.
            conn = new WebSocketClient(new URI(dcoreServerAddress)){
                @Override
                public void onOpen(ServerHandshake handshake) {
                    Log.i(TAG, "Connection ready");
                }

                @Override
                public void onMessage(ByteBuffer buffer){
                    // Binary frames go to the adaptor's unzip and the result is handled like a
                    // text frame; array() hands over the whole backing array of the buffer.
                    onMessage(adaptor.unzip(buffer.array()));
                }

                @Override
                public void onMessage(String message) {
                    // Only dispatcher ping messages are logged at debug level, keeping keep-alive
                    // traffic out of the info log; every frame still reaches the cloud logger.
                    String logMessage = "[" + taskId + "] Receive: " + message;
                    boolean isDebug = false;

                    try {
                        // A frame that is not a JSON object, or has no string s, is only logged;
                        // JSON errors thrown inside the three handlers are caught here as well.
                        JSONObject revMessage = new JSONObject(message);
                        if(revMessage.has("s") && revMessage.get("s") instanceof String) {
                            if("dispatcher".equals(revMessage.getString("s"))){
                                analysisDispatcherCommand(revMessage);

                                if(revMessage.has("c") && revMessage.get("c") instanceof String && "ping".equals(revMessage.getString("c"))){
                                    isDebug = true;
                                }
                            }else if("ac".equals(revMessage.getString("s"))){
                                analysisACCommand(dcoreServerAddress, revMessage);
                            }else if("BGInfo".equals(revMessage.getString("s"))){
                                analysisBGInfoCommand(revMessage);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(isDebug) {
                        Log.d(TAG, logMessage);
                    }else{
                        Log.i(TAG, logMessage);
                    }
                    logger.log(logMessage);
                }

                // Reports closeCode, which stays "-1000" unless a refused login stored its code; a
                // close after a code -200 reply therefore carries "-200".
                @Override
                public void onClose(int code, final String reason, boolean remote) {
                    Log.e(TAG, reason);
                    logger.log("Connection close");

                    if(delegate != null){
                        delegate.onConnectionClose(new HashMap<String, String>(){{put("Code", closeCode); put("SystemMessage", "PA connection is disconnected.");}});
                    }
                }

                @Override
                public void onError(final Exception e) {
                    // Before login an error counts as a failed login; after it, as a lost
                    // connection reported through onReceiveError.
                    if(isLogin) {
                        final String message = "[" + taskId + "]Connection lost. Connection got error: " + e.getMessage();

                        Log.e(TAG, message);
                        logger.error(message);

                        if (delegate != null) {
                            delegate.onReceiveError(new HashMap<String, String>() {{
                                put("SystemMessage", message);
                            }});
                        }
                    } else {
                        Log.e(TAG, "Login fail. Connection got error");
                        logger.error("Login fail. Connection got error");

                        if (delegate != null) {
                            delegate.onLoginFail(new HashMap<String, String>() {{
                                put("SystemMessage", "Login fail. Connection got error");
                            }});
                        }
                    }

                    e.printStackTrace();
                }
            };

            // Blocks until the handshake succeeds or fails; login itself continues in onMessage
            // when the server sends its dispatcher init.
            conn.connectBlocking();
        } catch (JSONException | URISyntaxException e) {
            e.printStackTrace();
            if(delegate != null){
                delegate.onLoginFail(new HashMap<String, String>(){{put("SystemMessage", e.getMessage());}});
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Handles two commands: i delivers one notification, and loss replays a list of missed ones by
     * wrapping each as an i command and calling itself. Without a delegate nothing is done, not
     * even the delete acknowledgement.
     */
    private void analysisBGInfoCommand(JSONObject message) throws JSONException {
        if(message == null){return;}
        if(delegate == null){return;}

        if(message.has("c") && message.get("c") instanceof String){
            if("i".equals(message.getString("c"))){
                if(!message.has("d") || !(message.get("d") instanceof JSONObject)){
                    return;
                }

                JSONObject data = message.getJSONObject("d");
                // Badge defaults to 0 when missing or not an Integer.
                int badge = 0;
                if(data.has("badge") && data.get("badge") instanceof Integer){
                    badge = data.getInt("badge");
                }

                String userId = null;
                if(data.has("u") && data.get("u") instanceof String){
                    userId = data.getString("u");
                }
                // A delete command goes out for any notification with a user id, even one that
                // ends with only a badge update or no callback at all.
                sendDeleteNotifyCommand(userId);

                // A notification without a d object is treated as a badge-only update.
                if(!data.has("d") || !(data.get("d") instanceof JSONObject)){

                    if(delegate != null) {
                        delegate.onUpdateBadge(badge);
                    }
                    return;
                }

                JSONObject userInfo = data.getJSONObject("d");
                // Text comes from msg when present, otherwise from d.userkey.TouchMessage; with
                // neither, the notification is dropped after its acknowledgement.
                String messageData = null;
                if(data.has("msg") && data.get("msg") instanceof String){
                    messageData = data.getString("msg");
                }else if(userInfo.has("userkey") && userInfo.get("userkey") instanceof JSONObject){
                    if(userInfo.getJSONObject("userkey").has("TouchMessage") && userInfo.getJSONObject("userkey").get("TouchMessage") instanceof String){
                        messageData = userInfo.getJSONObject("userkey").getString("TouchMessage");
                    }
                }

                if(messageData == null){ return; }

                if(delegate != null) {
                    delegate.onReceiveMessage(messageData, userInfo, badge);
                }
            }else if("loss".equals(message.getString("c"))){
                if(!message.has("d") || !(message.get("d") instanceof JSONObject)){
                    String errorMsg = "Cannot verify recover data";

                    Log.e(TAG, errorMsg);
                    logger.error(errorMsg);

                    return;
                }

                // Example: {"s":"BGInfo","c":"loss","d":{"data":[A,B]}} becomes two calls, one
                // with {"s":"BGInfo","c":"i","d":A} and then one for B, each handled as a live
                // notification; non-object entries are logged and skipped.
                JSONObject data = message.getJSONObject("d");
                if(!data.has("data") || !(data.get("data") instanceof JSONArray)){
                    return;
                }

                JSONArray notificationList = data.getJSONArray("data");
                for(int i = 0; i < notificationList.length(); i++){
                    if(!(notificationList.get(i) instanceof JSONObject)) {
                        String errorMsg = "Invalid notification data";

                        Log.e(TAG, errorMsg);
                        logger.error(errorMsg);

                        continue;
                    }

                    JSONObject notification = new JSONObject();
                    notification.put("s", "BGInfo");
                    notification.put("c", "i");
                    notification.put("d", notificationList.getJSONObject(i));

                    analysisBGInfoCommand(notification);
                }
            }
        }else{
            String errorMsg = "Cannot verify command of BGInfo";

            Log.e(TAG, errorMsg);
            logger.error(errorMsg);
        }
    }

    /**
     * Example: user id "u1" gives
     * {"s":"BGInfo","c":"del","r":"delete-notify","d":{"ulist":["u1"]}}; a null id sends nothing.
     */
    private void sendDeleteNotifyCommand(String userId) throws JSONException {
        if(userId == null){return;}

        JSONObject notifyDone = new JSONObject();

        notifyDone.put("s", "BGInfo");
        notifyDone.put("c", "del");
        notifyDone.put("r", "delete-notify");

        JSONObject data = new JSONObject();

        // Online User List
        JSONArray user = new JSONArray();

        user.put(userId);

        data.put("ulist", user);

        notifyDone.put("d", data);

        send(notifyDone);
    }

    /**
     * Only acstk.login replies are handled and the code in cd decides success; a missing or
     * non-integer cd leaves errorCode 0, which before login leads to a failure with Code "0".
     */
    @SuppressLint("DefaultLocale")
    private void analysisACCommand(String connString, JSONObject message) throws JSONException {
        if(message == null){
            String errorMessage = "Illegal AC Command.";
            Log.e(TAG, errorMessage);
            logger.error(errorMessage);

            return;
        }

        if(message.has("c") && message.get("c") instanceof String && "acstk.login".equals(message.getString("c"))){
            String connectionToken = null;
            int errorCode = 0;
            String loginStatus = null;

            if(message.has("cd") && message.get("cd") instanceof Integer) {

                errorCode = message.getInt("cd");

                if (errorCode == 1) {
                    isLogin = true;

                    Log.i(TAG, "Login successfully.");
                    logger.log("Login successfully.");

                    loginStatus = "登入成功";
                } else {
                    // Example: code -200 takes its text from ACMessageMap, while a code such as -1
                    // that is not in the map gets the fixed fallback text.
                    if(ACMessageMap.containsKey(errorCode)) {
                        loginStatus = ACMessageMap.get(errorCode);
                    }else{
                        loginStatus = "未知錯誤";
                    }

                    String errorMessage = String.format("Login failure, code: %d, exception: %s", errorCode, loginStatus);
                    Log.e(TAG, errorMessage);
                    logger.error(errorMessage);
                }
            }

            if(isLogin){
                if(message.has("d") && message.get("d") instanceof JSONObject){
                    // PING_TIME wins over IDLE_TIMEOUT; with only IDLE_TIMEOUT 60000 the interval
                    // becomes 30000, so a ping goes out twice per idle window.
                    if(message.getJSONObject("d").has("PING_TIME") && message.getJSONObject("d").get("PING_TIME") instanceof Integer){
                        pingInterval = message.getJSONObject("d").getInt("PING_TIME");

                        // Removing the pending timer first keeps a single ping chain instead of
                        // adding a second one.
                        handler.removeCallbacks(sendPingTimer);
                        handler.postDelayed(sendPingTimer, pingInterval);
                    }else if(message.getJSONObject("d").has("IDLE_TIMEOUT") && message.getJSONObject("d").get("IDLE_TIMEOUT") instanceof Integer){
                        pingInterval = message.getJSONObject("d").getInt("IDLE_TIMEOUT") / 2;

                        handler.removeCallbacks(sendPingTimer);
                        handler.postDelayed(sendPingTimer, pingInterval);
                    }

                    if(message.getJSONObject("d").has("TKS") && message.getJSONObject("d").get("TKS") instanceof JSONArray){
                        JSONArray tokens = message.getJSONObject("d").getJSONArray("TKS");

                        // Only the first token of TKS is used; an empty or missing list leaves it
                        // null and turns this successful reply into a login failure with Code
                        // -1000.
                        if(tokens.length() > 0) {
                            connectionToken = tokens.getString(0);
                        }
                    }
                }

                // Sent on each successful reply, whether or not a connection token was found; it
                // uses command loss, the command the loss branch of analysisBGInfoCommand replays.
                sendRecoverCommand();

                if(delegate != null){
                    if(connectionToken != null){
                        delegate.onLoginSuccess(connString, connectionToken);
                    }else{
                        HashMap<String, String> failMap = new HashMap<String, String>(){{
                            put("Code", "-1000");
                            put("Message", "無法取得ConnectionToken");
                            put("SystemMessage", "無法取得ConnectionToken");
                        }};

                        if(delegate != null){delegate.onLoginFail(failMap);}
                    }
                }
            }else{
                final int finalErrorCode = errorCode;
                final String finalLoginStatus = loginStatus;
                HashMap<String, String> failMap = new HashMap<String, String>(){{
                    put("Code", String.valueOf(finalErrorCode));
                    put("Message", finalLoginStatus);
                    put("SystemMessage", "登入失敗");
                }};

                // Stored so the following onClose reports the refusing code instead of -1000.
                closeCode = String.valueOf(errorCode);
                if(delegate != null){delegate.onLoginFail(failMap);}
            }
        }
    }

    /**
     * For init, the server's init code arrives as a string in d; the adaptor signs it together
     * with the ACS token and the result is sent as the login command. For ping, only an alive line
     * goes to the cloud logger.
     */
    private void analysisDispatcherCommand(JSONObject message) throws IllegalArgumentException, JSONException {
        if(message == null){
            String errorMessage = "Illegal dispatcher command.";
            Log.e(TAG, errorMessage);
            logger.error(errorMessage);

            return;
        }

        if(message.has("c") && message.get("c") instanceof String){
            if("init".equals(message.getString("c")) && message.has("d") && message.get("d") instanceof String) {
                if (adaptor != null) {
                    JSONObject args = null;

                    // getJSONObject returns the object held inside signatureInfo, so the keys put
                    // below are written into the signature's Args and are still there on the next
                    // init.
                    if (signatureInfo != null && signatureInfo.has("Args") && signatureInfo.get("Args") instanceof JSONObject){
                        args = signatureInfo.getJSONObject("Args");
                    }

                    if (args == null) {
                        args = new JSONObject();
                    }

                    if(adaptor == null){
                        throw new IllegalArgumentException("缺少必要參數");
                    }

                    // Set AC_InitCode & AC_Token
                    args.put("AC_InitCode", message.getString("d"));
                    args.put("AC_Token", acsToken);

                    // TCore Account.
                    Log.d(TAG, "Receive: " + signatureInfo.optString("type"));
                    // Only TCore logins pass an Account to the signer, and only they report the
                    // returned signature to the delegate.
                    if ("TCore".equals(loginType) && signatureInfo.has("Account") && signatureInfo.get("Account") instanceof String) {
                        args.put("Account", signatureInfo.getString("Account"));
                    }

                    String signature = adaptor.getSignature(args);

                    if ("TCore".equals(loginType) && signature != null && delegate != null) {
                        delegate.onSignatureUpdated(signature);
                    }

                    // All six keys are put even when a value is null, so the key checks in
                    // sendLoginCommand pass, and org.json drops a null value from the login data
                    // instead of writing it.
                    HashMap<String, String> accountInfo = new HashMap<>();

                    accountInfo.put("comp", company);
                    accountInfo.put("prod", product);
                    accountInfo.put("user", adaptor.getUserId());
                    accountInfo.put("token", acsToken);
                    accountInfo.put("signature", signature);
                    accountInfo.put("app", appId);

                    sendLoginCommand(accountInfo);
                }
            }else if("ping".equals(message.getString("c"))){
                if(logger != null){
                    logger.log("Connection is alive.");
                }
            }
        }
    }

    /**
     * Null until connect has chosen an adaptor.
     */
    String getAccount(){
        if (adaptor != null) {
            return adaptor.getAccount();
        }

        return null;
    }

    private void sendLoginCommand(HashMap<String, String> accountInfo){
        if(accountInfo == null){
            if(delegate != null){
                HashMap<String, String> failMap = new HashMap<>();
                failMap.put("SystemMessage", "Login parameter is null");

                delegate.onLoginFail(failMap);
            }

            return;
        }

        // The reply id is the user plus "-login", for example "u1-login"; without a user key it
        // stays "unknown-login".
        String responseId = "unknown-login";
        String user = null;

        if(accountInfo.containsKey("user")){
            user = accountInfo.get("user");

            responseId = user + "-login";
        }

        try {
            JSONObject loginCommand = new JSONObject();

            loginCommand.put("s", "ac");
            loginCommand.put("c", "acstk.login");
            loginCommand.put("r", responseId);

            // generate data part object
            JSONObject data = new JSONObject();

            // containsKey is true for a key mapped to null, so these checks test only that the key
            // was put.
            if(!accountInfo.containsKey("comp")){ throw new IllegalArgumentException("缺少必要參數comp"); }
            if(!accountInfo.containsKey("prod")){ throw new IllegalArgumentException("缺少必要參數prod"); }
            if(!accountInfo.containsKey("user")){ throw new IllegalArgumentException("缺少必要參數user"); }
            if(!accountInfo.containsKey("token")){ throw new IllegalArgumentException("缺少必要參數token"); }
            if(!accountInfo.containsKey("signature")){ throw new IllegalArgumentException("缺少必要參數signature"); }
            if(!accountInfo.containsKey("app")){ throw new IllegalArgumentException("缺少必要參數app"); }

            data.put("COMPANY", accountInfo.get("comp"));
            data.put("PRODUCT", accountInfo.get("prod"));
            data.put("LOGIN", user);
            data.put("ACSTK", accountInfo.get("token"));
            data.put("SIG", accountInfo.get("signature"));
            data.put("FORCED", false);
            data.put("APP", accountInfo.get("app"));

            data.put("RT_PERMS", true);
            data.put("RT_QRYTKS", 1);

            loginCommand.put("d", data);

            send(loginCommand);
        } catch (JSONException e){
            e.printStackTrace();
        } catch (IllegalArgumentException e){
            // A missing key ends the login attempt here and is reported through onLoginFail with
            // the key named in the message.
            HashMap<String, String> failMap = new HashMap<>();

            failMap.put("SystemMessage", e.getMessage());

            delegate.onLoginFail(failMap);
        }
    }

    /**
     * Sent by disconnect after the unsubscribe command; send drops it when the socket is not open.
     */
    private void sendLogoutCommand(){
        try {
            // generate logout command
            JSONObject logoutCommand = new JSONObject();

            logoutCommand.put("s", "ac");
            logoutCommand.put("c", "logout");
            logoutCommand.put("r", "logout-command");

            send(logoutCommand);
        } catch (JSONException e){
            e.printStackTrace();
        } catch (IllegalArgumentException e){
            HashMap<String, String> failMap = new HashMap<>();

            failMap.put("SystemMessage", e.getMessage());

            delegate.onReceiveError(failMap);
        }
    }

    /**
     * Each outgoing command is logged, converted from JSON text to MessagePack and written as one
     * binary frame, but only when the socket is open; otherwise it is dropped with an error log.
     */
    private void send(JSONObject data){
        if(data == null){ return; }

        boolean isDebug = false;
        try {
            if (data.has("s") && data.get("s") instanceof String && "dispatcher".equals(data.getString("s"))) {
                // Keep-alive pnr and ping commands are logged at debug level, the rest at info.
                if (data.has("c") && data.get("c") instanceof String && ("pnr".equals(data.getString("c")) || "ping".equals(data.getString("c")))) {
                    isDebug = true;
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        // The login command carries the token and the signature, so only its name is logged.
        String command = "acstk.login".equals(data.optString("c")) ? "acstk.login" : data.toString();
        if(isDebug) {
            Log.d(TAG, "[" + taskId + "] send command: " + command);
        }else{
            Log.i(TAG, "[" + taskId + "] send command: " + command);
        }
        logger.log("[" + taskId + "] send command: " + command);

        // The JSON is encoded before the connection check, so a command is serialised even when it
        // is then dropped.
        byte[] msg = encodeMSGPack(data.toString());
        try {
            if(isSocketConnected()) {
                conn.send(msg);
            }else{
                Log.e(TAG, "Cannot send message because connection is not ready.");
            }
        } catch (WebsocketNotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on an open socket: it sends unsubscribe, then logout, and with silent false also
     * tells the delegate the connection is closed; connect calls it silently.
     */
    public void disconnect(boolean silent) {
        if(conn != null && !conn.isClosed()) {
            // Unsubscribe
            try {
                // A JSON error in the unsubscribe command is only logged, so logout is still sent.
                sendUnSubscribeCommand();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendLogoutCommand();

            if(!silent) {
                if (delegate != null) {
                    delegate.onConnectionClose(new HashMap<String, String>() {{
                        put("SystemMessage", "Connection is closed.");
                    }});
                }
            }
        }
    }

    // Encodes the JSON text as MessagePack, prefixed with the 'M' marker byte
    private byte[] encodeMSGPack(String json){
        // The text is parsed into a tree and written back through the MessagePack factory, so
        // value types follow the JSON. Example: a packed result of 10 bytes yields an 11-byte
        // array with 'M' at index 0 and the packed bytes at 1 to 10. Any parse or write error
        // returns null.
        ObjectMapper objectMapper = new ObjectMapper(new MessagePackFactory());

        try {
            byte[] packed = objectMapper.writeValueAsBytes(objectMapper.readTree(json));

            byte[] uncompressedSendData = new byte[packed.length + 1];

            System.arraycopy(packed, 0, uncompressedSendData, 1, packed.length);

            uncompressedSendData[0] = 'M';

            return uncompressedSendData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sent after each successful login with this app's id; its reply id is "recover-loss-notify".
     */
    private void sendRecoverCommand() throws JSONException {
        JSONObject recoverCommand = new JSONObject();

        recoverCommand.put("s", "BGInfo");
        recoverCommand.put("c", "loss");
        recoverCommand.put("r", "recover-loss-notify");

        JSONObject data = new JSONObject();

        data.put("appID", appId);

        recoverCommand.put("d", data);

        send(recoverCommand);
    }

    private void sendUnSubscribeCommand() throws JSONException {
        String subscribeResponseId;

        if(deviceToken != null){
            subscribeResponseId = deviceToken + "@unsub";
        }else{
            subscribeResponseId = "@unsub";
        }

        JSONObject unSubscribe = new JSONObject();

        unSubscribe.put("s", "BGInfo");
        unSubscribe.put("c", "unsub");
        unSubscribe.put("r", subscribeResponseId);

        JSONObject data = new JSONObject();

        data.put("appID", appId);
        data.put("devToken", deviceToken);
        data.put("isApple", false);

        unSubscribe.put("d", data);

        send(unSubscribe);
    }

    void sendSubscribeCommand() throws JSONException {
        String subscribeResponseId;

        if(deviceToken != null){
            subscribeResponseId = deviceToken + "@sub";
        }else{
            subscribeResponseId = "@sub";
        }

        JSONObject subscribe = new JSONObject();

        subscribe.put("s", "BGInfo");
        subscribe.put("c", "sub");
        subscribe.put("r", subscribeResponseId);

        JSONObject data = new JSONObject();

        data.put("appID", appId);
        data.put("devToken", deviceToken);
        data.put("isApple", false);

        subscribe.put("d", data);

        send(subscribe);
    }

    /**
     * After this, callbacks that check delegate for null are skipped, while the socket and ping
     * timer keep running.
     */
    void removeDelegate(){
        delegate = null;
    }
}

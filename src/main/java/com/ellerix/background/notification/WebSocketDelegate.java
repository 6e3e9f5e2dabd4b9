/*
 * Callback contract a socket client uses to report incoming messages with payload and badge,
 * errors as string maps, signature updates, login results, readiness and badge changes.
 */
package com.ellerix.background.notification;

import java.util.HashMap;

import org.json.JSONObject;

public interface WebSocketDelegate {
    // 赋予根据信息解析消息的能力
    void onReceiveMessage(String message, JSONObject userInfo, int badge);
    /**
     * 接收到错误，需要通知外部
     * @param error 错误信息
     */
    void onReceiveError(HashMap<String, String> error);

    /**
     * Interface fields are implicitly public static final, so these string codes are read as
     * WebSocketDelegate.PRODUCT_NOT_EXIST without an instance.
     */
    String PRODUCT_NOT_EXIST = "-630";
    String COMPANY_NOT_EXIST = "-610";
    String ACCOUNT_IS_WRONG = "-200";

    /**
     * 服务器通知需要更新签名
     */
    void onSignatureUpdated(String signature);

    void onLoginSuccess(String host, String token);

    void onLoginFail(HashMap<String, String> error);
    /**
     * 连接关闭
     */
    void onConnectionClose(HashMap<String, String> error);


    /**
     * 连接就绪，通知可以发起访问请求了
     */
    void onAccountReady();

    /**
     * 更新徽章信息
     * @param count 徽章数量
     */
    void onUpdateBadge(int count);
}

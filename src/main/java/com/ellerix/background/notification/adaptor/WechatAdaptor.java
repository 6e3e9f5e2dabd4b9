package com.ellerix.background.notification.adaptor;

import org.json.JSONObject;

/**
 * WeChat signature: the user is the WeChat openid in Signature.Args.
 */
public class WechatAdaptor extends Adaptor {
    public WechatAdaptor(JSONObject loginInfo, String tokenUrl) {
        super(loginInfo, tokenUrl);
        // Null when Signature.Args or its openid entry is missing.
        userId = getArg("openid");
    }
}

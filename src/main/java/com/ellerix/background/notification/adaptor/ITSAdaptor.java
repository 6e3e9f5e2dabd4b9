package com.ellerix.background.notification.adaptor;

import org.json.JSONObject;

/**
 * ITS signature: the user is Signature.Args.account.
 */
public class ITSAdaptor extends Adaptor {
    public ITSAdaptor(JSONObject loginInfo, String tokenUrl) {
        super(loginInfo, tokenUrl);
        // Null when Signature.Args or its account entry is missing.
        userId = getArg("account");
    }
}

package com.ellerix.background.notification.adaptor;

import org.json.JSONObject;

/**
 * TAC signature: the user is Signature.Args.uid.
 */
public class TACAdaptor extends Adaptor {
    public TACAdaptor(JSONObject loginInfo, String tokenUrl) {
        super(loginInfo, tokenUrl);
        // Null when Signature.Args or its uid entry is missing.
        userId = getArg("uid");
    }
}

package com.ellerix.background.notification.adaptor;

import org.json.JSONObject;

/**
 * TCore signature: the user is Signature.Account, which DCoreTask also adds to the signature args.
 */
public class TCoreAdaptor extends Adaptor {
    public TCoreAdaptor(JSONObject loginInfo, String tokenUrl) {
        super(loginInfo, tokenUrl);
        // Read from Signature itself, not from Args, and null when Account is absent.
        userId = signatureInfo.optString("Account", null);
    }
}

// Stand-in for AppsFlyer's AppsFlyerLib: logs the purchases and events it is given; validation reports success to the registered listener.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private AppsFlyerInAppPurchaseValidatorListener validatorListener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                            String price, String currency, HashMap<String, String> additionalParameters) {
        Log.d(TAG, "validateAndLogInAppPurchase " + price + " " + currency + " " + purchaseData
                + " signature " + signature + " " + additionalParameters);
        // Calls success without checking the signature or contacting AppsFlyer, whose SDK
        // validates remotely and may report failure instead.
        if (validatorListener != null) {
            validatorListener.onValidateInApp();
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "logEvent " + eventName + " " + eventValues);
    }
}

// Stand-in for Facebook's AppEventsLogger: logs the purchases it is given.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        // Only logs; the Facebook SDK queues the event for upload.
        Log.d(TAG, "logPurchase " + purchaseAmount + " " + currency.getCurrencyCode() + " " + parameters);
    }
}

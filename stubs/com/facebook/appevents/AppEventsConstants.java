// Stand-in for Facebook's AppEventsConstants: the parameter names the app events use.
package com.facebook.appevents;

public class AppEventsConstants {
    public static final String EVENT_PARAM_CONTENT_TYPE = "fb_content_type";
}

// Stand-in for the Gson copy bundled in the GATA SDK: the JSON name of a field, read by com.gata.android.gson.Gson.
package com.gata.android.gson.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SerializedName {
    String value();
}

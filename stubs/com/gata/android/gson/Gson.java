// Stand-in for the Gson copy bundled in the GATA SDK: hands on to Google's Gson, naming fields by the GATA @SerializedName.
package com.gata.android.gson;

import com.gata.android.gson.annotations.SerializedName;
import com.google.gson.GsonBuilder;

public class Gson {
    private final com.google.gson.Gson gson = new GsonBuilder()
            .setFieldNamingStrategy(field -> {
                SerializedName name = field.getAnnotation(SerializedName.class);
                return name != null ? name.value() : field.getName();
            })
            .create();

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}

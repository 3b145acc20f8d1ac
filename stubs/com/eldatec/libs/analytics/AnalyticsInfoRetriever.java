// Stand-in for the maker's analytics library: a first-install id kept in SharedPreferences.
package com.eldatec.libs.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AnalyticsInfoRetriever {

    public static String getFirstInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        if(!prefs.contains("first_install_id")) {
            prefs.edit().putString("first_install_id", UUID.randomUUID().toString()).apply();
        }
        return prefs.getString("first_install_id", null);
    }
}

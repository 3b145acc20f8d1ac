// Stand-in for the maker's core library: logs to android.util.Log.
package com.eldatec.libs.core;

import android.util.Log;

public class Logger {

    public static void log(Object source, String message) {
        Log.d(source == null ? "Logger" : source.getClass().getSimpleName(), message);
    }
}

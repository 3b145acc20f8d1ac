// Stand-in for the maker's analytics library: logs each event, as there is no server here.
package com.eldatec.libs.analytics;

import com.eldatec.libs.core.Logger;

import java.util.*;

public class AnalyticsManager {

    private final List<AnalyticsHeaderModifier> headerModifiers = new ArrayList<>();

    public void addHeaderModifier(AnalyticsHeaderModifier headerModifier) {
        headerModifiers.add(headerModifier);
    }

    public void sendEvent(String name, Map<String, String> params) {
        Map<String, String> headers = new HashMap<>();
        for(AnalyticsHeaderModifier headerModifier : headerModifiers) {
            headerModifier.editHeader(headers);
        }
        Logger.log(this, name + " " + params + " headers " + headers);
    }
}

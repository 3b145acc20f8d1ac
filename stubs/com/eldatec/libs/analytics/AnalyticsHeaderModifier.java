// Stand-in for the maker's analytics library.
package com.eldatec.libs.analytics;

import java.util.Map;

public interface AnalyticsHeaderModifier {

    void editHeader(Map<String, String> headers);
}

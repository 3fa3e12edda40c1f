/* Stand-in for the player SDK's metadata: string values by key. */
package com.adobe.mediacore.metadata;

import java.util.HashMap;
import java.util.Map;

public class Metadata {
    private final Map<String, String> mValues = new HashMap<String, String>();

    public boolean containsKey(String key) {
        return mValues.containsKey(key);
    }

    public String getValue(String key) {
        return mValues.get(key);
    }

    public void setValue(String key, String value) {
        mValues.put(key, value);
    }
}

// Stand-in for the WebRTC engine's MediaConstraints.
package org.vhwebrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        final String mKey;
        final String mValue;

        public KeyValuePair(String key, String value) {
            mKey = key;
            mValue = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /**
     * Not in the library's class; reads mandatory pairs only, and the first match decides.
     */
    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.mKey.equals(key)) {
                return "true".equals(pair.mValue);
            }
        }
        return false;
    }
}

/* Stand-in for the Cast Companion Library's configuration: keeps the options the Builder is given. */
package com.google.android.libraries.cast.companionlibrary.cast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CastConfiguration {
    private final String mApplicationId;
    private final List<String> mNamespaces;
    private final Map<String, Object> mOptions;

    private CastConfiguration(Builder builder) {
        mApplicationId = builder.mApplicationId;
        mNamespaces = builder.mNamespaces;
        mOptions = builder.mOptions;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    /**
     * Only the application id and namespaces can be read back in this stub, while the library's
     * configuration has getters for the other Builder options too.
     */
    public List<String> getNamespaces() {
        return mNamespaces;
    }

    @Override
    public String toString() {
        return "CastConfiguration{" + mApplicationId + ", " + mNamespaces + ", " + mOptions + "}";
    }

    public static class Builder {
        private final String mApplicationId;
        private final List<String> mNamespaces = new ArrayList<String>();
        private final Map<String, Object> mOptions = new LinkedHashMap<String, Object>();
        private final List<String> mNotificationActions = new ArrayList<String>();

        public Builder(String applicationId) {
            mApplicationId = applicationId;
        }

        private Builder option(String name, Object value) {
            mOptions.put(name, value);
            return this;
        }

        public Builder addNamespace(String namespace) {
            mNamespaces.add(namespace);
            return this;
        }

        public Builder enableAutoReconnect() {
            return option("autoReconnect", true);
        }

        public Builder enableCaptionManagement() {
            return option("captionManagement", true);
        }

        public Builder enableDebug() {
            return option("debug", true);
        }

        public Builder enableLockScreen() {
            return option("lockScreen", true);
        }

        public Builder enableNotification() {
            return option("notification", true);
        }

        public Builder enableWifiReconnection() {
            return option("wifiReconnection", true);
        }

        public Builder setCastControllerImmersive(boolean immersive) {
            return option("immersive", immersive);
        }

        public Builder setLaunchOptions(boolean relaunchIfRunning, Locale locale) {
            return option("relaunchIfRunning", relaunchIfRunning).option("locale", locale);
        }

        public Builder setNextPrevVisibilityPolicy(int policy) {
            return option("nextPrevVisibilityPolicy", policy);
        }

        public Builder addNotificationAction(int action, boolean showInCompactView) {
            // Actions are kept only as text, so action 3 with showInCompactView true becomes "3
            // (compact)", and they show only through toString.
            mNotificationActions.add(action + (showInCompactView ? " (compact)" : ""));
            return option("notificationActions", mNotificationActions);
        }

        public Builder setForwardStep(int seconds) {
            return option("forwardStep", seconds);
        }

        @SuppressWarnings("rawtypes")
        public Builder setTargetActivity(Class targetActivity) {
            return option("targetActivity", targetActivity);
        }

        public CastConfiguration build() {
            return new CastConfiguration(this);
        }
    }
}

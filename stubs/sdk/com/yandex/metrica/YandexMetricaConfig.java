/*
 * Stand-in for the Yandex Metrica SDK (served, but it reports to a server off this machine): the
 * settings given to YandexMetrica.activate.
 */
package com.yandex.metrica;

public final class YandexMetricaConfig {
    public final String apiKey;
    public final String appVersion;
    public final boolean crashReporting;
    public final boolean nativeCrashReporting;

    private YandexMetricaConfig(Builder builder) {
        apiKey = builder.apiKey;
        appVersion = builder.appVersion;
        crashReporting = builder.crashReporting;
        nativeCrashReporting = builder.nativeCrashReporting;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static final class Builder {
        private final String apiKey;
        private String appVersion;
        /**
         * This flag stays false when withCrashReporting is never called, while the SDK reports
         * crashes unless it is told not to.
         */
        private boolean crashReporting;
        private boolean nativeCrashReporting;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder withCrashReporting(boolean enabled) {
            crashReporting = enabled;
            return this;
        }

        public Builder withNativeCrashReporting(boolean enabled) {
            nativeCrashReporting = enabled;
            return this;
        }

        public Builder withAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(this);
        }
    }
}

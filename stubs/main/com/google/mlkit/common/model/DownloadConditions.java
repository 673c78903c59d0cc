// Stand-in for ML Kit's model download conditions (not served); this machine has no networks to tell
// apart, so a condition does not hold a download back.
package com.google.mlkit.common.model;

public class DownloadConditions {
    private DownloadConditions() {
    }

    public static class Builder {
        public Builder requireWifi() {
            // Ignored here; with ML Kit, downloads then wait for Wi-Fi.
            return this;
        }

        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}

/*
 * Holds the settings of one self-update download and is made only through the nested Builder,
 * whose build copies every field into the final fields of a new config. The builder keeps the
 * application context of the context it is given. It starts with mobile data and Wi-Fi allowed,
 * roaming off, and media scanning and the download UI on. Only the URL, title and description have
 * setters, so every config built here carries those four defaults unchanged.
 */
package com.dratalia.inspections.Utils.updater;

import android.app.DownloadManager;
import android.content.Context;

/** What a self-update download is: where from, its notification texts and the networks it may use. */
public class UpdaterConfig {
    private final Context context;
    private final String fileUrl;
    private final String title;
    private final String description;
    private final int allowedNetworkTypes;
    private final boolean allowedOverRoaming;
    private final boolean canMediaScanner;
    private final boolean showDownloadUI;

    private UpdaterConfig(Builder builder) {
        context = builder.context;
        fileUrl = builder.fileUrl;
        title = builder.title;
        description = builder.description;
        allowedNetworkTypes = builder.allowedNetworkTypes;
        allowedOverRoaming = builder.allowedOverRoaming;
        canMediaScanner = builder.canMediaScanner;
        showDownloadUI = builder.showDownloadUI;
    }

    public Context getContext() {
        return context;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getAllowedNetworkTypes() {
        return allowedNetworkTypes;
    }

    public boolean isAllowedOverRoaming() {
        return allowedOverRoaming;
    }

    public boolean isCanMediaScanner() {
        return canMediaScanner;
    }

    public boolean isShowDownloadUI() {
        return showDownloadUI;
    }

    public static class Builder {
        private final Context context;
        private String fileUrl;
        private String title;
        private String description;
        /**
         * Both DownloadManager request flags are ORed into one mask, so the download may run on
         * either network.
         */
        private int allowedNetworkTypes = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;
        private boolean allowedOverRoaming;
        private boolean canMediaScanner = true;
        private boolean showDownloadUI = true;

        public Builder(Context context) {
            // The application context is kept so that a config which outlives a screen does not
            // hold on to that screen; a null context throws here.
            this.context = context.getApplicationContext();
        }

        public Builder setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * No field is checked: a URL, title or description that was never set stays null in the
         * config.
         */
        public UpdaterConfig build() {
            return new UpdaterConfig(this);
        }
    }
}

/*
 * Holds the startup dialog's link and its dialog settings, which carry a display interval, plus a
 * toString for logging.
 */
package com.velnenor.entrance.sdk.internal.model;

import com.velnenor.entrance.sdk.data.Link;

public class StartupDialogConfig {

    private Link link;
    private DialogConfig config;

    public Link getLink() {
        return link;
    }

    public DialogConfig getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "StartupDialogConfig{"
                + "link=" + link
                + ", config=" + config
                + '}';
    }

    public static class DialogConfig {
        /**
         * Boxed, so an unset interval reads as null rather than 0.
         */
        private Long interval;

        public Long getInterval() {
            return interval;
        }

        @Override
        public String toString() {
            return "DialogConfig{"
                    + "interval=" + interval
                    + '}';
        }
    }

}

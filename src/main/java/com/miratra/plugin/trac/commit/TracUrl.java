/*
 * Turns a bugtraq:url into a Trac project by cutting the ticket suffix off its end, so the project
 * keeps the base URL that the client and the settings keys are built on.
 */
package com.miratra.plugin.trac.commit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TracUrl {
    private static final String TICKET_URL_SUFFIX = "/ticket/%BUGID%"; //$NON-NLS-1$

    private final String baseUrl;

    private TracUrl(@NotNull final String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * @return The Trac project of a bugtraq:url such as http://host/trac/ticket/%BUGID%, null for any other.
     */
    @Nullable
    public static TracUrl parseFromBugtraqUrls(@NotNull final String bugtraqUrls) {
        final String url = bugtraqUrls.trim();
        // The check runs after trimming, is case-sensitive and needs the suffix at the very end,
        // so a trailing slash or query gives null.
        if (!url.endsWith(TICKET_URL_SUFFIX)) {
            return null;
        }
        return new TracUrl(url.substring(0, url.length() - TICKET_URL_SUFFIX.length()));
    }

    @NotNull
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String toString() {
        return baseUrl;
    }
}

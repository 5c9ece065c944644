/*
 * Checks that a TracIssueLoader thread, after showing the issues it loaded, goes back to waiting
 * when it is asked again for the configuration it has just loaded. The login is put into the
 * settings beforehand, so the plain DialogDisplayer never has to show a dialog.
 */
package com.miratra.plugin.trac.commit.messagesource;

import com.miratra.openapi.gui.GuiSpacings;
import com.miratra.openapi.gui.dialog.DialogDisplayer;
import com.miratra.openapi.smartsvn.settings.SettingsServices;
import com.miratra.plugin.trac.commit.TracUIConnection;
import com.miratra.plugin.trac.transport.TracIssue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import trac.TracServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TracIssueLoaderTest {

    @Test
    void waitsAgainAfterARequestForTheTracJustLoaded() throws Exception {
        final TracServer server = new TracServer(new File("stubs/trac.json"), 0);
        final String baseUrl = "http://localhost:" + server.getPort() + "/trac";
        final SettingsServices settings = new SettingsServices();
        // The plug-in reads its credentials from keys of the form "trac.<base URL>.username" and
        // "trac.<base URL>.password".
        settings.setString("trac." + baseUrl + ".username", "alice");
        settings.setString("trac." + baseUrl + ".password", "secret");
        final TracQueryConfiguration configuration = new TracQueryConfiguration(new TracUIConnection(baseUrl, settings, false, new GuiSpacings(), new DialogDisplayer()), false);
        final CountDownLatch shown = new CountDownLatch(1);
        final TracIssueLoader loader = new TracIssueLoader(new TracIssueTable() {
            public void setIssues(@NotNull final List<TracIssue> issues) {
                // The table only records that issues arrived, through the latch.
                shown.countDown();
            }
        });
        try {
            loader.start();
            loader.load(configuration, false);
            assertTrue(shown.await(20, TimeUnit.SECONDS));
            final long end = System.currentTimeMillis() + 20000;
            // Polls until the loader thread is parked and waiting for its next request after the
            // first load.
            while (loader.getState() != Thread.State.WAITING) {
                assertTrue(System.currentTimeMillis() < end, "timed out");
                Thread.sleep(50);
            }

            // The same configuration object is sent again; half a second later the thread must
            // still be waiting rather than loading.
            loader.load(configuration, false);
            Thread.sleep(500);
            assertEquals(Thread.State.WAITING, loader.getState());
        } finally {
            // Runs even when an assertion fails, so neither the loader thread nor the server
            // outlives the test.
            loader.abortAndCleanup();
            server.stop();
        }
    }
}

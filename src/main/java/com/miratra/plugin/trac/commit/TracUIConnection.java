/*
 * Supplies the base URL and login for one Trac project to the JSON-RPC transport. The user name
 * and password are loaded lazily: the first getUsername or getPassword call reads them from the
 * settings and, if no user name is stored and asking is enabled, from a modal login panel. That
 * lookup runs at most once per instance, so a cancelled dialog leaves both values null for the
 * rest of the instance's life. A login is written to the settings only through
 * acknowledgeSSLClientCertificate(true), and only after it has been read.
 */
package com.miratra.plugin.trac.commit;

import com.miratra.openapi.gui.GuiSpacings;
import com.miratra.openapi.gui.dialog.DialogDisplayer;
import com.miratra.openapi.gui.dialog.IDialogFactory;
import com.miratra.openapi.smartsvn.settings.SettingsServices;
import com.miratra.plugin.common.bugtracker.transport.BugtrackerConnection;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A connection to a Trac project whose login is kept in the settings once Trac has accepted it, and asked for where none is kept.
 */
public final class TracUIConnection extends BugtrackerConnection {
    private final String baseUrl;
    private final SettingsServices settingsServices;
    private final boolean askForLogin;
    private final GuiSpacings spacings;
    private final DialogDisplayer dialogDisplayer;
    /**
     * Set before the lookup starts, so later calls never prompt again, even after a cancelled
     * dialog.
     */
    private boolean loginRead;
    private String username;
    private String password;

    public TracUIConnection(@NotNull final String baseUrl, @NotNull final SettingsServices settingsServices, final boolean askForLogin, @NotNull final GuiSpacings spacings, @NotNull final DialogDisplayer dialogDisplayer) {
        this.baseUrl = baseUrl;
        this.settingsServices = settingsServices;
        this.askForLogin = askForLogin;
        this.spacings = spacings;
        this.dialogDisplayer = dialogDisplayer;
    }

    @NotNull
    @Override
    public String getUrl() {
        return baseUrl;
    }

    /**
     * @return Null when no login is kept and the user cancelled the login dialog.
     */
    @Nullable
    @Override
    public String getUsername() {
        readLogin();
        return username;
    }

    @Nullable
    @Override
    public String getPassword() {
        readLogin();
        return password;
    }

    @Override
    public void acknowledgeSSLClientCertificate(final boolean accepted) {
        // Nothing is stored before a login was read or when the dialog was cancelled; a login that
        // came from the settings is simply written back unchanged.
        if (accepted && username != null) {
            settingsServices.setString(getSettingsKey("username"), username); //$NON-NLS-1$
            settingsServices.setString(getSettingsKey("password"), password); //$NON-NLS-1$
        }
    }

    /**
     * Shows the error in a dialog titled Trac; the workflow's background job calls it when
     * resolving a ticket fails.
     */
    public void showError(@NotNull final String message, @NotNull final Exception ex) {
        dialogDisplayer.showErrorDialogSync("Trac", message, ex); //$NON-NLS-1$
    }

    private void readLogin() {
        if (loginRead) {
            return;
        }
        loginRead = true;
        username = settingsServices.getString(getSettingsKey("username")); //$NON-NLS-1$
        password = settingsServices.getString(getSettingsKey("password")); //$NON-NLS-1$
        // A stored user name wins and its stored password is used as is, even if null; with
        // askForLogin false a missing login stays null instead of prompting.
        if (username != null || !askForLogin) {
            return;
        }

        // The panel's fields are read only after the dialog has closed; a null result leaves both
        // values null, while an empty field gives an empty string, not null.
        final LoginPanel loginPanel = dialogDisplayer.showSync(new IDialogFactory<LoginPanel>() {
            @NotNull
            public LoginPanel createDialog() {
                return new LoginPanel();
            }
        });
        if (loginPanel != null) {
            username = loginPanel.usernameField.getText();
            password = new String(loginPanel.passwordField.getPassword());
        }
    }

    @NotNull
    private String getSettingsKey(@NotNull final String name) {
        // Keys are per base URL: base B gives trac.B.username and trac.B.password, so a base URL
        // that differs only by a trailing slash gets separate keys.
        return "trac." + baseUrl + "." + name; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Two-column grid: a heading paired with an empty filler cell, then label and field pairs;
     * readLogin reads both fields after the dialog is confirmed.
     */
    private final class LoginPanel extends JPanel {
        private final JTextField usernameField = new JTextField(20);
        private final JPasswordField passwordField = new JPasswordField(20);

        private LoginPanel() {
            super(new GridLayout(0, 2, spacings.getGap(), spacings.getGap()));
            add(new JLabel("Trac login for " + baseUrl));
            add(new JLabel());
            add(new JLabel("User name:"));
            add(usernameField);
            add(new JLabel("Password:"));
            add(passwordField);
        }
    }
}

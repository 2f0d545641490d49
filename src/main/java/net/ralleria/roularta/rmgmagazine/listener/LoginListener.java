/*
 * Callback for the result of a login and for a required logout.
 */
package net.ralleria.roularta.rmgmagazine.listener;

public interface LoginListener {
    void onLoginPerformed(boolean success);

    void needToLogout();
}

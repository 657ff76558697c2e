/*
 * Trust manager whose check methods return without looking at the chain, so every client or server
 * chain passes. It names no accepted issuers.
 */
package adbclient;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * ADB boards present a self-signed certificate nobody can vouch for; trust comes from the board
 * accepting the phone's paired key, so the board's certificate is not checked.
 */
public final class AdbTrustManager implements X509TrustManager {
    @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}

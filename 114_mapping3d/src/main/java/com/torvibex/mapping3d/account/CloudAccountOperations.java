package com.torvibex.mapping3d.account;

import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.Properties;

/**
 * Requests to the account (OAuth 2) service of the 3D mapping cloud: a token for a user's
 * credentials and a fresh token for a refresh token. The service answers on
 * {@code API_URL/oauth/token}, where API_URL is {@link Mapping3D#getApiUrl()}.
 * <p>
 * Before each request the settings choose the environment when they name one:
 * {@code 3dmappingcloud.upload.environment} (dev, test, live or publisher) and, for a publisher,
 * {@code 3dmappingcloud.publisher.name}, {@code .port}, {@code .secure} and {@code .prefix}.
 */
public final class CloudAccountOperations {

    /** Setting naming the environment. */
    private static final String SETTING_ENVIRONMENT = "3dmappingcloud.upload.environment";

    /** Prefix of the publisher settings. */
    private static final String SETTING_PUBLISHER = "3dmappingcloud.publisher.";

    /** Static helpers only. */
    private CloudAccountOperations() {
    }

    /**
     * Asks a token for a user's credentials (resource owner password grant).
     *
     * @param clientId the id of the application
     * @param clientSecret the secret of the application
     * @param userName the user name
     * @param password the password
     * @return the response fields (access_token, refresh_token, expires_in, or error and
     *         error_description when refused)
     * @throws Exception when the service cannot be reached
     */
    public static Properties createToken(String clientId, String clientSecret, String userName, String password) throws Exception {
        Properties form = new Properties();
        form.setProperty("grant_type", "password");
        form.setProperty("client_id", clientId);
        form.setProperty("client_secret", clientSecret);
        form.setProperty("username", userName);
        form.setProperty("password", password);
        Message.print("CloudAccountOperations", "Requesting a token for user '" + userName + "'");
        return postForm(form);
    }

    /**
     * Asks a fresh token for a refresh token.
     *
     * @param clientId the id of the application
     * @param clientSecret the secret of the application
     * @param refreshToken the refresh token of an earlier response
     * @return the response fields, as for createToken
     * @throws Exception when the service cannot be reached
     */
    public static Properties refreshToken(String clientId, String clientSecret, String refreshToken) throws Exception {
        Properties form = new Properties();
        form.setProperty("grant_type", "refresh_token");
        form.setProperty("client_id", clientId);
        form.setProperty("client_secret", clientSecret);
        form.setProperty("refresh_token", refreshToken);
        Message.print("CloudAccountOperations", "Refreshing a token");
        return postForm(form);
    }

    /**
     * @param tokenProperties a token response
     * @return its access token, or null
     */
    public static String getAccessToken(Properties tokenProperties) {
        return tokenProperties.getProperty("access_token");
    }

    /**
     * @param tokenProperties a token response
     * @return its refresh token, or null
     */
    public static String getRefreshToken(Properties tokenProperties) {
        return tokenProperties.getProperty("refresh_token");
    }

    /**
     * @param tokenProperties a token response
     * @return the lifetime of its access token in seconds (as text), or null
     */
    public static String getExpiresIn(Properties tokenProperties) {
        return tokenProperties.getProperty("expires_in");
    }

    /* Posts a form to the token service and returns the fields of its JSON answer. */
    private static Properties postForm(Properties form) throws Exception {
        applySettings();
        String url = Mapping3D.getApiUrl() + "/oauth/token";
        StringBuilder body = new StringBuilder();
        for (String name : form.stringPropertyNames()) {
            if (body.length() > 0) body.append('&');
            body.append(name).append('=').append(Strings.encodeURIComponent(form.getProperty(name)));
        }
        Properties requestHeaders = new Properties();
        requestHeaders.setProperty("Content-Type", "application/x-www-form-urlencoded");
        Properties responseHeaders = new Properties();
        Object answer = new HTTPDownloader().downloadAsync("POST", url, requestHeaders,
                Strings.stringToBytes(body.toString(), "UTF-8"), responseHeaders, HTTPDownloader.RESPONSE_JSON).waitFor();
        int status = HTTPDownloader.getResponseCode(responseHeaders);
        Message.print("CloudAccountOperations", "Token service '" + url + "' answered " + status);
        Properties result = new Properties();
        if (answer instanceof DataKey) {
            for (DataKey field : ((DataKey)answer).listChildren()) {
                if (field.getValue() != null) result.setProperty(field.getName(), field.getValue());
            }
        }
        return result;
    }

    /* Chooses the environment named by the settings, if any. */
    private static void applySettings() {
        String environment = Settings.get(SETTING_ENVIRONMENT);
        if (environment == null) return;
        if (environment.equalsIgnoreCase("publisher")) {
            Mapping3D.setPublisher(
                Settings.get(SETTING_PUBLISHER + "name", "localhost"),
                null,
                Numbers.getInteger(Settings.get(SETTING_PUBLISHER + "port"), 80),
                Settings.get(SETTING_PUBLISHER + "prefix", ""),
                Numbers.getBoolean(Settings.get(SETTING_PUBLISHER + "secure"), false),
                2);
        }
        else if (!environment.equalsIgnoreCase(Mapping3D.getEnvironment())) {
            Mapping3D.setEnvironment(environment.toLowerCase());
        }
    }
}

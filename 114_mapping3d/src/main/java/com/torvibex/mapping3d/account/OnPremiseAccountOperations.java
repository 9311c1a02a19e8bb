package com.torvibex.mapping3d.account;

import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.message.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Requests to the login API of an on-premise (publisher) server: {@code /api/2/login} gives a
 * session id, {@code /api/2/session/ID/touch} extends the session and a DELETE of
 * {@code /api/2/session/ID} ends it.
 */
public final class OnPremiseAccountOperations {

    /** Static helpers only. */
    private OnPremiseAccountOperations() {
    }

    /**
     * Logs a user in.
     *
     * @param host the server host
     * @param port the server port
     * @param secure whether to use https
     * @param userName the user name
     * @param password the password
     * @return the response fields (sessionId, version and versionDate; code and message when
     *         refused)
     * @throws Exception when the server cannot be reached
     */
    public static Properties login(String host, int port, boolean secure, String userName, String password) throws Exception {
        DataKey body = new DataKey("", "");
        body.addChild(new DataKey("username", userName));
        body.addChild(new DataKey("password", password));
        Message.print("OnPremiseAccountOperations", "Logging in user '" + userName + "' at " + host + ":" + port);
        return request("POST", baseUrl(host, port, secure) + "/login", body, false);
    }

    /**
     * Extends a session.
     *
     * @param host the server host
     * @param port the server port
     * @param secure whether to use https
     * @param sessionId the session id
     * @return the response fields (identifier, created_at, expires_at)
     * @throws Exception when the server cannot be reached or refuses
     */
    public static Properties touch(String host, int port, boolean secure, String sessionId) throws Exception {
        return request("GET", baseUrl(host, port, secure) + "/session/" + Strings.encodeURIComponent(sessionId)
                + "/touch?access_token=" + Strings.encodeURIComponent(sessionId), null, true);
    }

    /**
     * Ends a session.
     *
     * @param host the server host
     * @param port the server port
     * @param secure whether to use https
     * @param sessionId the session id
     * @throws Exception when the server cannot be reached or refuses
     */
    public static void logout(String host, int port, boolean secure, String sessionId) throws Exception {
        request("DELETE", baseUrl(host, port, secure) + "/session/" + Strings.encodeURIComponent(sessionId)
                + "?access_token=" + Strings.encodeURIComponent(sessionId), null, true);
    }

    /**
     * Reads the end of a session from a touch response ("yyyy-MM-dd HH:mm:ss", UTC).
     *
     * @param touch a touch response
     * @return the time, or null when missing or unreadable
     */
    public static Date getTouchExpiresAt(Properties touch) {
        String expiresAt = touch.getProperty("expires_at");
        if (expiresAt == null) return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(expiresAt);
        }
        catch (ParseException e) {
            Message.printWarning("OnPremiseAccountOperations", "Invalid expires_at '" + expiresAt + "'");
            return null;
        }
    }

    /**
     * @param loginProperties a login response
     * @return the server version, or null
     */
    public static String getLoginVersion(Properties loginProperties) {
        return loginProperties.getProperty("version");
    }

    /* The API root of a server. */
    private static String baseUrl(String host, int port, boolean secure) {
        return (secure ? "https" : "http") + "://" + host + ":" + port + "/api/2";
    }

    /* Sends a request and returns the fields of the JSON answer; a status other than 200 throws when asked. */
    private static Properties request(String method, String url, DataKey body, boolean failOnError) throws Exception {
        Properties requestHeaders = new Properties();
        byte[] contents = null;
        if (body != null) {
            requestHeaders.setProperty("Content-Type", "application/json; charset=utf-8");
            contents = Strings.stringToBytes(JSON.encode(body), "UTF-8");
        }
        Properties responseHeaders = new Properties();
        Object answer = new HTTPDownloader().downloadAsync(method, url, requestHeaders, contents,
                responseHeaders, HTTPDownloader.RESPONSE_JSON).waitFor();
        int status = HTTPDownloader.getResponseCode(responseHeaders);
        Properties result = new Properties();
        if (answer instanceof DataKey) {
            for (DataKey field : ((DataKey)answer).listChildren()) {
                if (field.getValue() != null) result.setProperty(field.getName(), field.getValue());
            }
        }
        if (status != 200 && failOnError) {
            // The query holds the session id, so only the path is reported.
            String path = (url.indexOf('?') < 0) ? url : url.substring(0, url.indexOf('?'));
            throw new RuntimeException("OnPremiseAccountOperations : " + method + " '" + path + "' answered " + status + " " + result.getProperty("message", ""));
        }
        return result;
    }
}

package com.torvibex.services.login.publics;

/**
 * The result of creating or finding a login: the login, or the code of the failure.
 */
public final class LoginResult {

    /** No user credentials were given. */
    public static final int NO_CREDENTIALS = 40;
    /** The user is unknown or the password is wrong. */
    public static final int INVALID_CREDENTIALS = 100;
    /** The user is not a member of the group asked for. */
    public static final int INVALID_GROUP = 105;
    /** The workspace asked for is unknown or not accessible to the user. */
    public static final int INVALID_WORKSPACE = 110;
    /** A service that the login needs was not found. */
    public static final int NO_SERVICE = 120;
    /** The login given as temporary login was not found. */
    public static final int LOGIN_NOT_FOUND = 130;
    /** The maximum number of open logins has been reached. */
    public static final int MAX_LOGINS = 140;
    /** The user service could not check the password. */
    public static final int CHECK_FAILED = 150;

    private final Login login;
    private final int failureCode;

    /**
     * Creates a failed result.
     *
     * @param failureCode The failure code (one of the constants of this class).
     */
    public LoginResult(Integer failureCode) {
        this.login = null;
        this.failureCode = failureCode.intValue();
    }

    /**
     * Creates a successful result.
     */
    public LoginResult(Login login) {
        this.login = login;
        this.failureCode = 0;
    }

    /**
     * Returns true when there is a login.
     */
    public boolean isSuccessful() {
        return login != null;
    }

    /**
     * Returns the login, or null for a failure.
     */
    public Login getLogin() {
        return login;
    }

    /**
     * Returns the failure code, or 0 for a success.
     */
    public Integer getFailureCode() {
        return Integer.valueOf(failureCode);
    }

    /**
     * Returns the text of the failure code, or null for a success.
     */
    public String getFailureString() {
        if (login != null)
            return null;
        switch (failureCode) {
            case NO_CREDENTIALS:
                return "No user credentials given";
            case INVALID_CREDENTIALS:
                return "Invalid user name or password";
            case INVALID_GROUP:
                return "The user is not a member of the group";
            case INVALID_WORKSPACE:
                return "Unknown or inaccessible workspace";
            case NO_SERVICE:
                return "Login or user service not found";
            case LOGIN_NOT_FOUND:
                return "Login not found";
            case MAX_LOGINS:
                return "Maximum number of logins reached";
            case CHECK_FAILED:
                return "The password could not be checked";
            default:
                return "Login failed with code " + failureCode;
        }
    }
}

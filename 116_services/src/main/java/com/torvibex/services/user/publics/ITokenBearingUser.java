package com.torvibex.services.user.publics;

/**
 * A user signed in through a token service: the user holds an access token of a token type.
 */
public interface ITokenBearingUser extends IUser {

    /**
     * Returns the access token of the user.
     */
    String getAccessToken();

    /**
     * Returns the type of the token (the name of the token service).
     */
    String getTokenType();

    /**
     * Revokes the access token at the token service; the token can not be used afterwards.
     */
    void revokeAccessToken() throws Exception;
}

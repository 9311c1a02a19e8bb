package com.torvibex.mapping3d.account;

import com.torvibex.tool.login.AccessTokenLogin;

/**
 * Defines a generic login, so that each type of connection can be handled identically.
 */

public interface Login extends AccessTokenLogin {

}

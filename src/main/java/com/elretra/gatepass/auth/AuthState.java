/*
 * Lists the stages a player's authentication can be in.
 */
package com.elretra.gatepass.auth;

public enum AuthState {
    UNKNOWN,
    NEEDS_REGISTER,
    REGISTERING,
    NEEDS_LOGIN,
    LOGGING_IN,
    AUTHENTICATED,
    LOCKED,
    RECOVERING,
    CHANGING_PASSWORD
}

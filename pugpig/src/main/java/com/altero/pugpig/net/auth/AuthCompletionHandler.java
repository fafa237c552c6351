/*
 * Callback that receives a credentials request's identifier, secret and password, or an AuthError.
 */
package com.altero.pugpig.net.auth;

public interface AuthCompletionHandler {
    abstract void run(String identifier, String secret, String password, AuthError error);
}

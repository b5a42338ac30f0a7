/*
 * Hashing contract shared by passwords and recovery keys.
 */
package com.elretra.gatepass.auth;

public interface PasswordHasher {

    String hash(String password);

    boolean verify(String password, String hash);
}

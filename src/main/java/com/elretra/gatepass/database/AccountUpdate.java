/*
 * Pairs an account's identity key with a function that maps its current Account to a replacement.
 */
package com.elretra.gatepass.database;

import java.util.function.UnaryOperator;

public record AccountUpdate(String identityKey, UnaryOperator<Account> updater) {
}

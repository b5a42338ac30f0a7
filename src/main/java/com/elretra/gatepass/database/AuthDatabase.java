/*
 * Declares an asynchronous account store in which every operation returns a CompletableFuture.
 * Lookups yield an Optional that is empty when no account matches. Every write except
 * createAccount and save targets one account by its identity key.
 */
package com.elretra.gatepass.database;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface AuthDatabase {
    CompletableFuture<Void> initialize();

    /**
     * Forwards to initialize(), so implementations only need to provide that one method.
     */
    default CompletableFuture<Void> init() {
        return initialize();
    }

    CompletableFuture<Optional<Account>> findByIdentity(String identityKey);

    CompletableFuture<Optional<Account>> findByUsername(String username);

    CompletableFuture<Boolean> accountExists(String identityKey);

    CompletableFuture<Void> createAccount(Account account);

    /**
     * Takes a whole Account, while the update methods below each change only the fields they name.
     */
    CompletableFuture<Void> save(Account account);

    CompletableFuture<Void> updatePassword(String identityKey, String passwordHash);

    CompletableFuture<Void> updateRecoveryHash(String identityKey, String recoveryHash);

    CompletableFuture<Void> updateSecuritySeal(String identityKey, String sealColor, String sealIcon);

    CompletableFuture<Void> updateLastLogin(String identityKey, long loginAt, String lastIpHash);

    CompletableFuture<Void> updateFailedAttempts(String identityKey, int failedAttempts);

    CompletableFuture<Void> updateLock(String identityKey, long lockedUntil);

    CompletableFuture<Void> updateSession(String identityKey, String sessionHash, long expiresAt);

    CompletableFuture<Void> deleteByIdentity(String identityKey);

    CompletableFuture<Void> close();
}

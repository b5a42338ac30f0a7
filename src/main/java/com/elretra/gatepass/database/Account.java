/*
 * Holds one stored account as an immutable record, covering its identity, credential hashes, seal
 * choice, lockout counters and session data. Record fields cannot change, so an update copies the
 * whole account with toBuilder(), sets the needed fields and calls build(). AccountUpdate pairs
 * such a transformation with an identity key. sealDisplay() combines the two seal fields into one
 * display string.
 */
package com.elretra.gatepass.database;

public record Account(
        long id,
        String uuid,
        String username,
        String identityKey,
        String passwordHash,
        String recoveryHash,
        String sealColor,
        String sealIcon,
        long registeredAt,
        long lastLoginAt,
        String lastIpHash,
        int failedAttempts,
        int recoveryFailedAttempts,
        long lockedUntil,
        long recoveryLockedUntil,
        String sessionHash,
        long sessionExpiresAt,
        String createdWithVersion,
        long updatedAt
) {
    /**
     * Copies all nineteen components, so a caller sets only the fields it changes and every other
     * value carries over. A setter left out here would reset that field to its Builder default in
     * every rebuilt account.
     */
    public Builder toBuilder() {
        return new Builder()
                .id(id)
                .uuid(uuid)
                .username(username)
                .identityKey(identityKey)
                .passwordHash(passwordHash)
                .recoveryHash(recoveryHash)
                .sealColor(sealColor)
                .sealIcon(sealIcon)
                .registeredAt(registeredAt)
                .lastLoginAt(lastLoginAt)
                .lastIpHash(lastIpHash)
                .failedAttempts(failedAttempts)
                .recoveryFailedAttempts(recoveryFailedAttempts)
                .lockedUntil(lockedUntil)
                .recoveryLockedUntil(recoveryLockedUntil)
                .sessionHash(sessionHash)
                .sessionExpiresAt(sessionExpiresAt)
                .createdWithVersion(createdWithVersion)
                .updatedAt(updatedAt);
    }

    /**
     * Picks the text from which seal parts are present. A null or blank color with a null icon
     * gives "Unsealed", and a missing color with icon "Star" gives "Star". Color "Red" with a null
     * or blank icon gives "Red", and both together give "Red Star".
     */
    public String sealDisplay() {
        if (sealColor == null || sealColor.isBlank()) {
            return sealIcon == null ? "Unsealed" : sealIcon;
        }
        if (sealIcon == null || sealIcon.isBlank()) {
            return sealColor;
        }
        return sealColor + " " + sealIcon;
    }

    /**
     * A mutable staging area with no validation. A fresh Builder leaves numbers at 0 and strings
     * null, so build() on it yields an account whose counters and timestamps are all zero.
     */
    public static final class Builder {
        private long id;
        private String uuid;
        private String username;
        private String identityKey;
        private String passwordHash;
        private String recoveryHash;
        private String sealColor;
        private String sealIcon;
        private long registeredAt;
        private long lastLoginAt;
        private String lastIpHash;
        private int failedAttempts;
        private int recoveryFailedAttempts;
        private long lockedUntil;
        private long recoveryLockedUntil;
        private String sessionHash;
        private long sessionExpiresAt;
        private String createdWithVersion;
        private long updatedAt;

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder identityKey(String identityKey) {
            this.identityKey = identityKey;
            return this;
        }

        public Builder passwordHash(String passwordHash) {
            this.passwordHash = passwordHash;
            return this;
        }

        public Builder recoveryHash(String recoveryHash) {
            this.recoveryHash = recoveryHash;
            return this;
        }

        public Builder sealColor(String sealColor) {
            this.sealColor = sealColor;
            return this;
        }

        public Builder sealIcon(String sealIcon) {
            this.sealIcon = sealIcon;
            return this;
        }

        public Builder registeredAt(long registeredAt) {
            this.registeredAt = registeredAt;
            return this;
        }

        public Builder lastLoginAt(long lastLoginAt) {
            this.lastLoginAt = lastLoginAt;
            return this;
        }

        public Builder lastIpHash(String lastIpHash) {
            this.lastIpHash = lastIpHash;
            return this;
        }

        public Builder failedAttempts(int failedAttempts) {
            this.failedAttempts = failedAttempts;
            return this;
        }

        public Builder recoveryFailedAttempts(int recoveryFailedAttempts) {
            this.recoveryFailedAttempts = recoveryFailedAttempts;
            return this;
        }

        public Builder lockedUntil(long lockedUntil) {
            this.lockedUntil = lockedUntil;
            return this;
        }

        public Builder recoveryLockedUntil(long recoveryLockedUntil) {
            this.recoveryLockedUntil = recoveryLockedUntil;
            return this;
        }

        public Builder sessionHash(String sessionHash) {
            this.sessionHash = sessionHash;
            return this;
        }

        public Builder sessionExpiresAt(long sessionExpiresAt) {
            this.sessionExpiresAt = sessionExpiresAt;
            return this;
        }

        public Builder createdWithVersion(String createdWithVersion) {
            this.createdWithVersion = createdWithVersion;
            return this;
        }

        public Builder updatedAt(long updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        /**
         * Arguments are positional and follow the record's component order, so any reordering of
         * the record's components must be mirrored here.
         */
        public Account build() {
            return new Account(
                    id,
                    uuid,
                    username,
                    identityKey,
                    passwordHash,
                    recoveryHash,
                    sealColor,
                    sealIcon,
                    registeredAt,
                    lastLoginAt,
                    lastIpHash,
                    failedAttempts,
                    recoveryFailedAttempts,
                    lockedUntil,
                    recoveryLockedUntil,
                    sessionHash,
                    sessionExpiresAt,
                    createdWithVersion,
                    updatedAt
            );
        }
    }
}

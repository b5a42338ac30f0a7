/*
 * Generates security seals by picking one color and one icon at random from SealConfig. It uses
 * SecureRandom and stamps each seal with the current epoch second.
 */
package com.elretra.gatepass.security;

import com.elretra.gatepass.config.SealConfig;
import com.elretra.gatepass.util.TimeUtil;

import java.security.SecureRandom;
import java.util.List;

public final class SecuritySealService {
    private final SealConfig sealConfig;
    private final SecureRandom random = new SecureRandom();

    public SecuritySealService(SealConfig sealConfig) {
        this.sealConfig = sealConfig;
    }

    public SecuritySeal generate() {
        return new SecuritySeal(pick(sealConfig.colors(), "Emerald"), pick(sealConfig.icons(), "Compass"), TimeUtil.nowSeconds());
    }

    /**
     * A null or empty list yields the fixed fallback. Otherwise nextInt(size) gives an index from
     * 0 to size-1; for example, three colors give 0, 1 or 2.
     */
    private String pick(List<String> values, String fallback) {
        if (values == null || values.isEmpty()) {
            return fallback;
        }
        return values.get(random.nextInt(values.size()));
    }
}

/*
 * Immutable seal made of a color word, an icon word and its creation time in epoch seconds.
 */
package com.elretra.gatepass.security;

public record SecuritySeal(String color, String icon, long createdAt) {
    public String display() {
        return color + " " + icon;
    }
}

// Stand-in for the consent SDK's consent status.
package com.google.ads.consent;

/**
 * Lacks the real SDK's UNKNOWN.
 */
public enum ConsentStatus {
    PERSONALIZED,
    NON_PERSONALIZED
}

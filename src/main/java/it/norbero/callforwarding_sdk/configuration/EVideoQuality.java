/*
 * Video quality levels, stored by name; LOW is the default.
 */
package it.norbero.callforwarding_sdk.configuration;

public enum EVideoQuality {
    LOW,
    MEDIUM,
    HIGH
}

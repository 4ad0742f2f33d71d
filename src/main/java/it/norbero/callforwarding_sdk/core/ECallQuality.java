package it.norbero.callforwarding_sdk.core;

/**
 * Quality of the active call; NotAvailable when there is nothing to measure.
 */
public enum ECallQuality {
    NotAvailable,
    Low,
    Medium,
    High
}

package it.norbero.callforwarding_sdk.interfaces;

/**
 * Told by UCFServiceManager, on the main thread, when contacts or alarms change.
 */
public interface IServiceListener {

    default void onContactsUpdated() {}

    default void onAlarmsUpdated() {}
}

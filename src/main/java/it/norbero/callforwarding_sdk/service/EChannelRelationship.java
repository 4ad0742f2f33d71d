/*
 * Maps each channel relationship to its string form, which toString returns and which fromString
 * and equalsName compare against.
 */
package it.norbero.callforwarding_sdk.service;

public enum EChannelRelationship {
    NONE("no_relationship"),
    MASTER("master"),
    SLAVE("slave");

    private final String value;

    EChannelRelationship(String v) {
        value = v;
    }

    public boolean equalsName(String otherName) {
        return value.equals(otherName);
    }

    /**
     * Null or any unmatched text, including the constant names themselves, yields NONE rather than
     * an exception, so "master" gives MASTER but "MASTER" gives NONE.
     */
    public static EChannelRelationship fromString(String text) {
        if (text == null)
            return NONE;
        for (EChannelRelationship b : EChannelRelationship.values()) {
            if (b.value.equals(text)) {
                return b;
            }
        }
        return NONE;
    }

    @Override
    public String toString() {
        return value;
    }
}

/*
 * Lists device models, each tied to a string code that toString returns and that fromString and
 * equalsName match exactly, while deviceStatusOnCloud singles out the model whose status is
 * reported through the cloud.
 */
package it.norbero.callforwarding_sdk.service;

public enum EDeviceType {
    UNDEFINED(""),
    CFW_XXXX_58("XXXX/58"),
    CFW_1XXX_58A("1XXX/58A"),
    CFW_1083_83("1083/83"),
    CFW_7540X("7540X"),

    CFW_75401("75401"),
    CFW_75402("75402"),
    CFW_75403("75403"),
    CFW_75404("75404"),
    CFW_75405("75405"),
    CFW_75406("75406"),
    CFW_1720_1("1720/1"),
    CFW_1723_98("1723/98"),

    CFW_1060("1060"),

    CFW_1760_15("1760/15"),
    CFW_1760_16("1760/16"),
    CFW_1760_18("1760/18"),
    CFW_1760_19("1760/19"),
    CFW_1760_31("1760/31"),
    CFW_1760_32("1760/32"),
    CFW_1760_33("1760/33"),

    CFW_12050250("12050250");

    private final String value;

    EDeviceType(String v) {
        value = v;
    }

    /**
     * Only CFW_1083_83 returns true; every other constant, UNDEFINED included, falls to the
     * default branch.
     */
    public boolean deviceStatusOnCloud() {
        switch (this) {
            case CFW_1083_83:
                return true;
            default:
                return false;
        }
    }

    public boolean equalsName(String otherName) {
        return value.equals(otherName);
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Compares against the code string, not the constant name, so "1083/83" gives CFW_1083_83
     * while "CFW_1083_83" or null gives UNDEFINED.
     */
    public static EDeviceType fromString(String text) {
        for (EDeviceType b : EDeviceType.values()) {
            if (b.toString().equals(text)) {
                return b;
            }
        }
        return UNDEFINED;
    }
}

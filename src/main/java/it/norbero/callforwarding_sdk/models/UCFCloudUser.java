/*
 * An immutable cloud account whose getFullName picks a display label from the stored fields.
 */
package it.norbero.callforwarding_sdk.models;

/**
 * A user account of the cloud.
 */
public class UCFCloudUser {
    private final String id;
    private final String email;
    private final String name;
    private final String surname;

    public UCFCloudUser(String id, String email, String name, String surname) {
        this.id = id;
        this.email = email;
        this.name = name;
        this.surname = surname;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public boolean isNameDefined() {
        // A name made only of whitespace counts as undefined.
        return name != null && !name.trim().isEmpty();
    }

    /**
     * Name and surname; the e-mail when no name is defined.
     */
    public String getFullName() {
        // For example, a name of "  " with an e-mail set returns the e-mail, and with both null it
        // returns an empty string.
        if (!isNameDefined()) {
            return email != null ? email : "";
        }
        // An empty or null surname gives the name alone, with no trailing space.
        return (surname != null && !surname.isEmpty()) ? name + " " + surname : name;
    }
}

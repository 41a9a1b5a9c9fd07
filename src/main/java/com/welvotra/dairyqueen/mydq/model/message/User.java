/*
 * Mutable record of a user's messaging identity, with a plain getter and setter per field. Each
 * field is boxed or a String, so it reads as null until set.
 */
package com.welvotra.dairyqueen.mydq.model.message;

/**
 * The messaging identity of a user, kept in the local database. lastPollAt is in milliseconds.
 */
public class User {
    private Long id;
    /**
     * A String, unlike the numeric id and personId.
     */
    private String oldId;
    private Long personId;
    /**
     * Boxed, so null until a value is set.
     */
    private Long lastPollAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOldId() {
        return oldId;
    }

    public void setOldId(String oldId) {
        this.oldId = oldId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getLastPollAt() {
        return lastPollAt;
    }

    public void setLastPollAt(Long lastPollAt) {
        this.lastPollAt = lastPollAt;
    }
}

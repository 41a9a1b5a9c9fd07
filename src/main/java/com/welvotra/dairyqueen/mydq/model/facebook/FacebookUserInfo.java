/*
 * Mutable holder for a profile read from a social login, with a plain getter and setter per field
 * and no checks. Every field reads as null until set, and the setters store the given objects as
 * they are.
 */
package com.welvotra.dairyqueen.mydq.model.facebook;

import java.util.Date;

/**
 * The profile details read from Facebook. The photo is a picture URL.
 */
public class FacebookUserInfo {
    private String id;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Holds the picture URL as text; nothing here loads or validates it.
     */
    private String photo;
    /**
     * Date is mutable, and the getter and setter pass the same object in and out.
     */
    private Date birthday;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }
}

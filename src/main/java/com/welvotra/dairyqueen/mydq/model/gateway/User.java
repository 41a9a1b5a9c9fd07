package com.welvotra.dairyqueen.mydq.model.gateway;

import com.dradelio.libdroid.tools.StringUtils;

import java.util.List;

/**
 * The signed-in subscriber as the gateway sends it. The id is numeric but travels as a string.
 */
public class User {
    /**
     * One phone number of the subscriber, in E.164 form such as +15551234567.
     */
    public static class Phone {
        private String phoneNumber;

        public String getPhoneNumber() {
            return phoneNumber;
        }
    }

    private String id;
    private String firstName;
    private String lastName;
    private List<String> emails;
    private List<Phone> phones;

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public List<String> getEmails() {
        return emails;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    /**
     * First and last name joined by a space, leaving out either part when it is missing.
     */
    public String getFullNameString() {
        return (StringUtils.emptyIfNull(firstName) + " " + StringUtils.emptyIfNull(lastName)).trim();
    }
}

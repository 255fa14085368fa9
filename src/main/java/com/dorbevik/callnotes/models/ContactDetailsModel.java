/*
 * Immutable value holder: all nine fields are final, set once in the constructor and returned
 * unchanged by the getters. GetAllDetailsFromNumber builds it from a contact's data rows, starting
 * every field at "" and appending to it.
 */
package com.dorbevik.callnotes.models;

/**
 * The contact's details shown on the popup's Details tab. Each field is "" when the contact has no
 * such value, never null.
 */
public class ContactDetailsModel {

    /**
     * A field with several values arrives already joined, e.g. two emails as "a<br/>b".
     */
    private final String emails, organization, homeAddress, workAddress, groups, birthday,
            anniversary, websites, notes;

    /**
     * Nine positional Strings in the field order above; since all share one type, a swapped
     * argument still compiles.
     */
    public ContactDetailsModel(String emails, String organization, String homeAddress, String workAddress,
                               String groups, String birthday, String anniversary, String websites, String notes) {
        this.emails = emails;
        this.organization = organization;
        this.homeAddress = homeAddress;
        this.workAddress = workAddress;
        this.groups = groups;
        this.birthday = birthday;
        this.anniversary = anniversary;
        this.websites = websites;
        this.notes = notes;
    }

    public String getEmails() {
        return emails;
    }

    public String getOrganization() {
        return organization;
    }

    public String getHomeAddress() {
        return homeAddress;
    }

    public String getWorkAddress() {
        return workAddress;
    }

    public String getGroups() {
        return groups;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getAnniversary() {
        return anniversary;
    }

    public String getWebsites() {
        return websites;
    }

    public String getNotes() {
        return notes;
    }
}

/*
 * Holds one guest's details as passed to the constructor, with read accessors and a setter that
 * lets the scanned flag change after creation.
 */
package com.selvoza.androidapp.models;

public class GuestEntry {

    private String id;
    private String firstName;
    private String lastName;
    private String ticketType;
    /**
     * Boxed, so isScanned returns null when the constructor was given null.
     */
    private Boolean scanned;
    private Boolean isPass;
    private String email;
    private String phone;
    private String section;
    private String row;
    private String seat;

    public GuestEntry(String id, String firstName, String lastName, String ticketType, Boolean scanned, Boolean isPass, String email, String phone, String section, String row, String seat) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.ticketType = ticketType;
        this.scanned = scanned;
        this.isPass = isPass;
        this.email = email;
        this.phone = phone;
        this.section = section;
        this.row = row;
        this.seat = seat;
    }

    public String getID() {
        return id;
    }

    public boolean getIsPass() {
        return isPass;
    }
    public String getFullName() {
        // Joins first and last name with a space, then trims, so an empty last name gives "Ann"
        // rather than "Ann "; both names must be non-null.
        return firstName.concat(" ").concat(lastName).trim();
    }

    public Boolean isScanned() {
        return scanned;
    }

    public void setScanned(Boolean scanned) {
        this.scanned = scanned;
    }

    /**
     * Returns the name lower-cased, unlike getFullName, which keeps the case as stored; a null
     * name throws.
     */
    public String getFirstName() {
        return firstName.toLowerCase();
    }

    public String getLastName() {
        return lastName.toLowerCase();
    }

    public String getEmail() {return  email; }

    public String getPhone() {return phone; }

    public String getSection() { return section; }

    public String getRow() {return row; }

    public String getSeat() { return seat; }
}

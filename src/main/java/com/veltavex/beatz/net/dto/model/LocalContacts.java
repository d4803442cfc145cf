/*
 * Holds a contact's name, number and photo URI, plus a selection flag.
 */
package com.veltavex.beatz.net.dto.model;

public class LocalContacts {
    public String name;
    public String mobileNumber;
    public boolean selected;
    public String photoUri;
}

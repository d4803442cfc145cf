/*
 * Request body holding a user id and profile fields, all typed as strings, including file.
 */
package com.veltavex.beatz.net.dto.request;

public class SaveProfileRequest {

    public String userId;

    public String firstName;

    public String emailId;

    public String dob;

    public String profession;

    public String file;
}

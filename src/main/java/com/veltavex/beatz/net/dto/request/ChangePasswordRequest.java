/*
 * Request body with a numeric user id and strings for the current, new and confirmation passwords.
 */
package com.veltavex.beatz.net.dto.request;

public class ChangePasswordRequest {

    public long userId;
    public String currentPassword;
    public String newPassword;
    public String confirmPassword;

}

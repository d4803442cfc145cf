/*
 * Request body with two strings, blazeSubscriber and msisdn, both null until set.
 */
package com.veltavex.beatz.net.dto.request;

public class RegistrationRequest {
    public String blazeSubscriber;
    public String msisdn;
}

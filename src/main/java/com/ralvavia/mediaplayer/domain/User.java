/*
 * Describes an account with contact details, a set of roles and a disabled flag.
 */
package com.ralvavia.mediaplayer.domain;

import java.util.Set;

import lombok.Data;

@Data
public class User {
    private String uuid;
    private String username;
    private String email;
    private String phoneNumber;
    private String description;
    private Set<Role> roles;
    /**
     * This is a primitive, so it is false until set.
     */
    private boolean disabled;
}

/*
 * Pairs an identifier with an authority name; User holds a set of these.
 */
package com.ralvavia.mediaplayer.domain;

import lombok.Data;

@Data
public class Role {
    private String uuid;
    private String authority;
}

/*
 * Holds one audit record: its type, description, timestamp, and the client and object ids it
 * concerns.
 */
package com.ralvavia.mediaplayer.domain;

import com.ralvavia.mediaplayer.enumerable.AuditType;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Constructor arguments follow the field order.
 */
@Data
@AllArgsConstructor
public class Audit {
    private AuditType auditType;
    private String description;
    private Date dateTime;
    private String clientId;
    private String objectId;
}

/*
 * Carries descriptive, hardware and network details for one client device, with Lombok-generated
 * accessors.
 */
package com.ralvavia.mediaplayer.domain;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The all-args constructor takes the ten strings in field order.
 */
@Data
@AllArgsConstructor
public class DeviceInfo {
    private String name;
    private String description;
    private String clientId;
    private String deviceName;
    private String deviceModel;
    private String deviceManufacture;
    private String networkType;
    private String checkNetworkStatus;
    private String macAddress;
    private String ipAddress;
}

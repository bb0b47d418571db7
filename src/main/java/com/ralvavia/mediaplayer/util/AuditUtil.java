/*
 * Builds audit records stamped with the current time and the device's client id and hands each one
 * to the REST gateway for sending.
 */
package com.ralvavia.mediaplayer.util;

import com.ralvavia.mediaplayer.domain.Audit;
import com.ralvavia.mediaplayer.domain.DeviceInfo;
import com.ralvavia.mediaplayer.domain.PlayListItem;
import com.ralvavia.mediaplayer.enumerable.AuditType;
import com.ralvavia.mediaplayer.network.RestGateway;

import java.util.Date;

public class AuditUtil {

    public static void clientSharedAudit(RestGateway gateway, DeviceInfo deviceInfo, AuditType auditType) {
        // The two nulls fill the slots where clientStartPlayTrack passes the track's file name and
        // file uuid.
        Audit audit = new Audit(auditType, null, new Date(), deviceInfo.getClientId(), null);
        gateway.sendAudit(audit);
    }

    public static void clientStartPlayTrack(RestGateway gateway, DeviceInfo deviceInfo, PlayListItem playListItem) {
        Audit audit = new Audit(AuditType.CLIENT_START_PLAY_TRACK, playListItem.getFileName(), new Date(), deviceInfo.getClientId(), playListItem.getFileUuid());
        gateway.sendAudit(audit);
    }

}

/*
 * Describes one playlist entry: a media file, its metadata, and start and end times kept as
 * strings.
 */
package com.ralvavia.mediaplayer.domain;

import lombok.Data;

@Data
public class PlayListItem {
    /**
     * This is a primitive, so it defaults to zero.
     */
    private int ord;
    private String fileUuid;
    private String fileName;
    private String filePath;
    private String mimeType;
    private String md5;
    private String description;
    private String url;
    private String startDateTime;
    private String endDateTime;
}

/*
 * Holds a list of playlist items and converts it to and from JSON text in an app file through a
 * Moshi adapter for this class. The list-taking constructor stamps the save date and rewrites each
 * item's file path under a base folder. saveToFile serializes through serializeToJson and
 * loadFromFile reverses it, both reporting failure by their return value instead of throwing.
 */
package com.ralvavia.mediaplayer.object;

import android.content.Context;

import com.ralvavia.mediaplayer.domain.PlayListItem;
import com.ralvavia.mediaplayer.util.MainUtil;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;

public class PlayList {

    @Getter
    private List<PlayListItem> items;
    private String savedDate;

    public PlayList(){  this.items = new ArrayList<>(); }
    /**
     * Keeps the caller's list itself and changes its items in place: with basePath "/media" and
     * uuid "a1", the path becomes "/media/a1.mp4".
     */
    public PlayList(List<PlayListItem> items, String basePath){
        this.savedDate = new Date().toString();
        this.items = items;

        for(PlayListItem item : items)
            item.setFilePath(String.format("%s/%s",basePath,String.format("%s.mp4", item.getFileUuid())));
    }

    public static PlayList loadFromFile(Context context, String filename) {
        try {
            String fileContents = MainUtil.readFile(context, filename);
            Moshi moshi = new Moshi.Builder().build();
            JsonAdapter<PlayList> jsonAdapter = moshi.adapter(PlayList.class);
            // Any read or parse failure is printed and returned as null, so callers must check the
            // result.
            return jsonAdapter.fromJson(fileContents);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean saveToFile(Context context, String filename){
        try {
            String json = serializeToJson();
            MainUtil.createFile(context, filename, json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String serializeToJson() {
        try {
            Moshi moshi = new Moshi.Builder().build();
            JsonAdapter<PlayList> jsonAdapter = moshi.adapter(PlayList.class);
            return jsonAdapter.toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Checks three MainUtil helpers: the time-of-day window test, including windows that cross
 * midnight; adding minutes and seconds to a date; and deleting only stale files that no playlist
 * item uses.
 */
package com.ralvavia.mediaplayer.util;

import com.ralvavia.mediaplayer.domain.PlayListItem;
import com.ralvavia.mediaplayer.object.PlayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Date time(String hhmm) throws Exception {
        // Parsing HH:mm alone gives that time on 1 January 1970 in the default time zone.
        return new SimpleDateFormat("HH:mm").parse(hhmm);
    }

    private static boolean between(String min, String max, String time) throws Exception {
        return MainUtil.isTimeBetweenTwoTime(time(min), time(max), time(time), false);
    }

    @Test
    public void timeBetweenTwoTimesHandlesPeriodsCrossingMidnight() throws Exception {
        // The start is inclusive and the end exclusive: 08:00 is inside, 12:00 is not.
        assertTrue(between("08:00", "12:00", "08:00"));
        assertFalse(between("08:00", "12:00", "12:00"));
        assertFalse(between("08:00", "12:00", "13:00"));

        // When min is later than max, the window wraps past midnight, so 22:00 to 02:00 holds
        // 23:00 and 01:00 but not 03:00 or 21:00.
        assertTrue(between("22:00", "02:00", "23:00"));
        assertTrue(between("22:00", "02:00", "01:00"));
        assertFalse(between("22:00", "02:00", "03:00"));
        assertFalse(between("22:00", "02:00", "21:00"));
    }

    @Test
    public void addsTimeToTheGivenDate() {
        // 1 minute plus 30 seconds from the epoch is 90,000 ms.
        assertEquals(90000, MainUtil.addSecondsToDate(MainUtil.addMinutesToDate(new Date(0), 1), 30).getTime());
    }

    @Test
    public void removesOnlyUnusedTracksOlderThanTheGivenDays() throws Exception {
        PlayListItem used = new PlayListItem();
        // The uuid "used" matches used.mp4, which makes that file part of the playlist.
        used.setFileUuid("used");
        PlayList playList = new PlayList(Collections.singletonList(used), folder.getRoot().getPath());
        // 31 days is 2,678,400,000 ms, above the int range, hence the long literal. It is also
        // past the 30-day limit.
        long old = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
        File usedOld = folder.newFile("used.mp4");
        File unusedOld = folder.newFile("other.mp4");
        File unusedNew = folder.newFile("new.mp4");
        File otherOld = folder.newFile("other.txt");
        for (File file : new File[] {usedOld, unusedOld, otherOld}) assertTrue(file.setLastModified(old));

        // With no playlist, nothing is removed.
        assertTrue(MainUtil.removeUnusedPlaylistFilesOlderThanDays(folder.getRoot(), ".mp4", null, 30).isEmpty());
        // A folder that does not exist gives an empty list rather than an error.
        assertTrue(MainUtil.removeUnusedPlaylistFilesOlderThanDays(new File(folder.getRoot(), "missing"), ".mp4", playList, 30).isEmpty());
        // Only other.mp4 goes: used.mp4 is in the playlist, new.mp4 is recent, and other.txt has
        // the wrong extension.
        assertEquals(Collections.singletonList(unusedOld.getAbsolutePath()),
                MainUtil.removeUnusedPlaylistFilesOlderThanDays(folder.getRoot(), ".mp4", playList, 30));
        assertTrue(usedOld.exists() && unusedNew.exists() && otherOld.exists());
        assertFalse(unusedOld.exists());
    }
}

/*
 * Static helpers for time-of-day arithmetic, private internal-storage file reads and writes, file
 * MD5 hashing, Basic auth headers, device details, toasts and a root reboot. The cleanup path
 * chains three of them: getFiles lists a folder, getUnusedPlaylistFiles drops paths named after a
 * playlist item's UUID, and removeFilesOlderThanDays deletes the rest once their modification age
 * exceeds a day limit. getCurrentTimeIn1970 reduces now to a bare time of day, the form
 * isTimeBetweenTwoTime needs for its limits. No state is shared beyond the millisecond constants.
 */
package com.ralvavia.mediaplayer.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.ralvavia.mediaplayer.R;
import com.ralvavia.mediaplayer.app.App;
import com.ralvavia.mediaplayer.domain.DeviceInfo;
import com.ralvavia.mediaplayer.domain.PlayListItem;
import com.ralvavia.mediaplayer.object.PlayList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainUtil {

  private static int MILIS_ONE_SECOND = 1000;
  private static int MILIS_ONE_MINUTE = MILIS_ONE_SECOND * 60;
  private static int MILIS_ONE_HOUR = MILIS_ONE_MINUTE * 60;
  /**
   * 86,400,000 ms, which still fits in an int; only products of it with larger counts need long
   * arithmetic.
   */
  private static int MILIS_ONE_DAY = MILIS_ONE_HOUR * 24;

  public static Date addMiliSecondsToDate(Date date, int miliseconds) {
    long curTime = date.getTime();
    return new Date(curTime + miliseconds);
  }

  /**
   * The product is an int, so it is exact for minutes up to 35,791 (35,791 × 60,000 =
   * 2,147,460,000).
   */
  public static Date addMinutesToDate(Date date, int minutes) {
    return addMiliSecondsToDate(date, minutes * MILIS_ONE_MINUTE);
  }

  public static Date addSecondsToDate(Date date, int seconds) {
    return addMiliSecondsToDate(date, seconds * MILIS_ONE_SECOND);
  }

  /**
   * Each byte is masked to 0..255 and 0x100 is added so its hex form always has three digits;
   * dropping the first digit keeps two with a leading zero. For example, 0x0A gives 266, then
   * "10a", then "0a", and -1 gives 511, then "1ff", then "ff".
   */
  private static String convertHashToString(byte[] md5Bytes) {

    String returnVal = "";
    for (int i=0; i<md5Bytes.length; i++) {

      returnVal += Integer.toString( ( md5Bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
    }
    return returnVal.toUpperCase();
  }

  /**
   * Writes to the app's private files directory, replacing any earlier content; null data leaves
   * an empty file. Bytes use the platform default charset, and the result is false only when
   * opening, writing or closing throws IOException.
   */
  public static boolean createFile(Context context, String filePath, String fileData) {
    boolean result = false;
    try {
      try (FileOutputStream fos = context.openFileOutput(filePath, Context.MODE_PRIVATE)) {
        if (fileData != null) {
          fos.write(fileData.getBytes());
        }
      }
      result = true;
    } catch (IOException e) {
    }
    return result;
  }

  public static String encodeBasicAuth(String username, String password) {
    String result = "";
    try {
      String credentials = String.format("%s:%s", username, password);
      // Base64.DEFAULT breaks lines and adds a trailing newline, which would split an HTTP header,
      // so every "\n" is removed.
      result = String.format("Basic %s", Base64.encodeToString(credentials.getBytes(), Base64.DEFAULT).replace("\n", ""));

    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * getExternalFilesDirs gives one entry per storage volume, primary first, with null for a volume
   * that is not mounted; true needs at least two entries with the first two present.
   */
  public static boolean externalMemoryAvailable(Activity context) {
    File[] storage = ContextCompat.getExternalFilesDirs(context, null);

    return storage.length > 1 && storage[0] != null && storage[1] != null;
  }

  /**
   * Returns 32 uppercase hex digits, or null when the file is missing or any read or digest step
   * throws.
   */
  public static String fileToMD5(String filePath) {
    FileInputStream inputStream = null;
    File file = new File(filePath);

    if (!file.exists()) {
      return null;
    }

    try {
      inputStream = new FileInputStream(filePath);
      byte[] buffer = new byte[1024];
      MessageDigest digest = MessageDigest.getInstance("MD5");
      int numRead = 0;
      // read returns -1 at end of stream; the numRead > 0 check keeps that final -1 out of the
      // digest.
      while (numRead != -1) {
        numRead = inputStream.read(buffer);

        if (numRead > 0) {
          digest.update(buffer, 0, numRead);
        }
      }

      byte [] md5Bytes = digest.digest();

      return convertHashToString(md5Bytes);

    } catch (Exception e) {

      return null;
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {}
      }
    }
  }

  /**
   * Parsing a time-only string leaves the date fields at 1 January 1970 in the default zone, so
   * only the time of day survives. If parsing fails, the full current date is returned instead.
   */
  public static Date getCurrentTimeIn1970() {
    Date ret = new Date();

    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    String s = timeFormat.format(new Date());

    try {
      ret = timeFormat.parse(s);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    return ret;
  }

  /**
   * deviceId must have at least six characters, or substring throws.
   */
  public static String getDeviceFriendlyName(Context context, String deviceId) {
    return String.format("%s-%s",context.getString(R.string.global_device_name_prefix), deviceId.substring(0,6));
  }

  public static DeviceInfo getDeviceInfo(Context context) {
    // The application context must be App, or the cast throws ClassCastException.
    App app = (App) context.getApplicationContext();

    return new DeviceInfo(
      app.getPrefsDeviceName(),
      app.getPrefsDeviceDescription(),
      DeviceUtil.getDeviceId(context),
      DeviceUtil.getDeviceInfo(context, DeviceUtil.DEVICE_NAME),
      DeviceUtil.getDeviceInfo(context, DeviceUtil.MODEL),
      DeviceUtil.getDeviceInfo(context, DeviceUtil.MANUFACTURER),
      DeviceUtil.getDeviceInfo(context, DeviceUtil.NETWORK_TYPE),
      DeviceUtil.getDeviceInfo(context, DeviceUtil.NETWORK_STATUS),
      DeviceUtil.getDeviceInfo(context, DeviceUtil.MAC_ADDRESS),
      DeviceUtil.getDeviceInfo(context, DeviceUtil.IP_ADDRESS));
  }

  /**
   * Non-recursive; keeps regular files whose path ends with the suffix, case-sensitive, so an
   * empty extension keeps every file.
   */
  public static ArrayList<String> getFiles(File directory, String extension) {
    ArrayList<String> ret = new ArrayList<>();

    // listFiles() returns null if directory is not a readable directory, such as a media folder
    // that the first sync has not made yet: it holds no files.
    File[] files = directory.listFiles();
    if (files == null) return ret;

    for(File file : files) {
      if (file.isFile()) {
        if (file.getPath().endsWith(extension)) {
          ret.add(file.getAbsolutePath());
        }
      }
    }

    return ret;
  }

  public static ArrayList<String> getFiles(String directoryPath, String extension) {
    return getFiles(new File(directoryPath), extension);
  }

  /**
   * Depth-first: a subdirectory's matches are added at the point where that subdirectory is met in
   * the listing.
   */
  public static ArrayList<String> getFilesRecursive(File directory,String extension) {
    ArrayList<String> ret = new ArrayList<>();

    for(File file : directory.listFiles()) {
      if (file.isDirectory()) {
        ret.addAll(getFilesRecursive(file, extension));
      }

      if (file.isFile()) {
        if (file.getPath().endsWith(extension)) {
          ret.add(file.getAbsolutePath());
        }
      }
    }

    return ret;
  }

  public static ArrayList<String> getFilesRecursive(String directoryPath, String extension) {

    return getFilesRecursive(new File(directoryPath), extension);
  }

  /**
   * Returns an empty list when there are no files or the playlist is null or empty, so an empty
   * playlist never marks every file for deletion. A path counts as used when it ends with
   * "<fileUuid>.mp4", whatever the extension argument is.
   */
  public static ArrayList<String> getUnusedPlaylistFiles(File directory,String extension, PlayList playList) {

    ArrayList<String> files = getFiles(directory, extension);
    ArrayList<String> result = new ArrayList<>();

    if (!files.isEmpty() && playList != null && !playList.getItems().isEmpty()) {

      for (String filePath : files) {
        boolean used = false;
        for (PlayListItem playListItem : playList.getItems()) {
          if (filePath.endsWith(String.format("%s.mp4", playListItem.getFileUuid()))) {
            used = true;
          }
        }

        if (!used) {
          result.add(filePath);
        }
      }
    }

    return result;
  }

  public static ArrayList<String> getUnusedPlaylistFiles(String directoryPath, String extension,  PlayList playList) {

    return getUnusedPlaylistFiles(new File(directoryPath), extension, playList);
  }

  public static boolean isFilePresent(Context context, String filePath) {
    // Resolves against the same private directory that createFile and readFile use through
    // openFileOutput and openFileInput.
    String path = context.getFilesDir().getAbsolutePath() + "/" + filePath;
    File file = new File(path);
    return file.exists();
  }

  /**
   * Tests the half-open range from min (included) to max (excluded) using full dates, so all three
   * must share one day, such as the 1970 day from getCurrentTimeIn1970. Example with limits 22:00
   * and 06:00: 02:00 is below 06:00, so it moves to the next day along with max, and the result is
   * true. 12:00 is below 22:00, so it is false. Equal limits give an empty range, so the result is
   * always false.
   */
  public static boolean isTimeBetweenTwoTime(Date minDateToSchedule, Date maxDateToSchedule, Date dateInsideRange, boolean debug) {
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    final Calendar minLimit = Calendar.getInstance();
    minLimit.setTime(minDateToSchedule);

    final Calendar calendarToSchedule = Calendar.getInstance();
    calendarToSchedule.setTime(dateInsideRange);

    final Calendar maxLimit = Calendar.getInstance();
    maxLimit.setTime(maxDateToSchedule);

    // range wraps past midnight: move the upper limit (and an early checked time) to the next day
    if (maxDateToSchedule.compareTo(minDateToSchedule) <0 ) {
      if (calendarToSchedule.compareTo(maxLimit) < 0) {
        calendarToSchedule.add(Calendar.DATE, 1);
      }
      maxLimit.add(Calendar.DATE, 1);
    }

    boolean ret = calendarToSchedule.compareTo(minLimit) >=0 && calendarToSchedule.compareTo(maxLimit) <0;

    if (debug) {
      Log.d("VideoServiceProject", String.format("debugReminders: %s < %s > %s = %s", dateTimeFormat.format(minDateToSchedule), dateTimeFormat.format(dateInsideRange), dateTimeFormat.format(maxDateToSchedule), ret));
    }

    return ret;
  }

  public static boolean isTimeBetweenTwoTime(Date minDate, Date maxDate, boolean debug) {

    return isTimeBetweenTwoTime(minDate, maxDate, new Date(), debug);
  }

  public static String readFile(Context context, String filePath) {
    // readLine drops line terminators, so multi-line text written by createFile comes back joined
    // into one line. A missing file gives null.
    try (FileInputStream fis = context.openFileInput(filePath);
         InputStreamReader isr = new InputStreamReader(fis);
         BufferedReader bufferedReader = new BufferedReader(isr)) {
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        sb.append(line);
      }

      return sb.toString();
    } catch (IOException e) {
      return null;
    }
  }

  public static void rebootDevice(Context context) {
    try {
      // Needs a su binary at that path; exec starts the process and returns without waiting for
      // it.
      Runtime.getRuntime().exec(new String[] { "/system/bin/su", "-c", "reboot now"});
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Age comes from lastModified, so a file rewritten recently stays however old its first copy
   * was.
   */
  public static ArrayList<String> removeFilesOlderThanDays(ArrayList<String> filePaths, int days) {
    ArrayList<String> ret = new ArrayList<>();

    for (String filePath: filePaths) {

      File file = new File(filePath);
      long diff = new Date().getTime() - file.lastModified();

      // The long cast makes this long arithmetic. With int, 30 days (2,592,000,000 ms) would
      // overflow. Files are removed only when their age is strictly greater than the limit.
      if (file.exists() && diff > days * (long) MILIS_ONE_DAY) {
        ret.add(file.getAbsolutePath());
        file.delete();
      }
    }
    return ret;
  }

  /**
   * Only unused files are aged and deleted, so nothing is removed when the playlist is null or
   * empty.
   */
  public static ArrayList<String> removeUnusedPlaylistFilesOlderThanDays(File directory, String extension, PlayList playList, int days) {
    ArrayList<String> files = MainUtil.getUnusedPlaylistFiles(directory, extension, playList);
    ArrayList<String> fileRemoved = MainUtil.removeFilesOlderThanDays(files, days);
    Log.d("ExoPlayer", String.format("removed Unused Playlist Files: %d", fileRemoved.size()));
    return fileRemoved;
  }

  public static ArrayList<String> removeUnusedPlaylistFilesOlderThanDays(String directoryPath,String extension, PlayList playList, int days) {
    return removeUnusedPlaylistFilesOlderThanDays(new File(directoryPath), extension, playList, days);
  }

  /**
   * The message is a string resource id resolved through context; the toast itself is created on
   * the activity.
   */
  public static void showToast(Context context, Activity activity, int message) {
    Resources resources = context.getResources();
    showToast(context, activity, resources.getString(message));
  }

  public static void showToast(Context context, Activity activity, String message) {
    // Toast needs a thread with a Looper, normally the UI thread.
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }
}

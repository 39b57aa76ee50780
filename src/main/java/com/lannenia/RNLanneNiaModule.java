package com.lannenia;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.LinkedList;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * React Native module that captures logcat output on a background thread and reports back through
 * the "lstCollectLogsResult" event.
 */
public class RNLanneNiaModule extends ReactContextBaseJavaModule {

  private final String LOGTAG = "LstLanneNia";
  private final ReactApplicationContext reactContext;

  public RNLanneNiaModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "RNLanneNia";
  }

  @ReactMethod
  public void initLanneNia(ReadableMap params) {
  }

  /**
   * Runs on a new thread because collection sleeps several seconds; success or failure comes back
   * as an event, not a return value.
   */
  @ReactMethod
  public void collectLanneNia(final ReadableMap params) {
    Thread lstTask = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          lstCollectLogs(convertMapToJson(params));
        } catch (JSONException e) {
          e.printStackTrace();
          WritableMap userData = Arguments.createMap();
          userData.putString("lanneNia", "Failed to get native logs, exception in collectLanneNia");
          // Clear failures are reported through the same collect-result event.
          sendCollectLogsResult("failure", userData);
        }
      }
    });
    lstTask.start();
  }

  @ReactMethod
  public void clearLanneNia(final ReadableMap params) {
    Thread lstTask = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          lstClearLogs();
        } catch (Exception e) {
          e.printStackTrace();
          WritableMap userData = Arguments.createMap();
          userData.putString("lanneNia", "Failed to clear native logs, exception in clearLanneNia");
          sendCollectLogsResult("failure", userData);
        }
      }
    });
    lstTask.start();
  }

  private void lstCollectLogs(JSONObject jsonArgs) {
    Log.d(LOGTAG, "lstCollectLogs");
    // Already running on a background thread, no need to create another one
    String lanneNia;
    // Stays 300 when numOfLines is missing or not a number; the value is passed on, but
    // getLogsFromLogCat does not use it to limit lines.
    int numOfLines = 300;
    try {
      numOfLines = jsonArgs.getInt("numOfLines");
    } catch (Exception e) {
      // If we get exception, set the default lines to 300
      numOfLines = 300;
    }
    lanneNia = getLogsFromLogCat(numOfLines);
    WritableMap userData = Arguments.createMap();
    if (null == lanneNia) {
      userData.putString("lanneNia", "Failed to get native logs, exception in getLogsFromLogCat");
      sendCollectLogsResult("failure", userData);
      return;
    }
    userData.putString("lanneNia", lanneNia);
    sendCollectLogsResult("success", userData);
    Log.d(LOGTAG, "lstCollectLogs completed");
  }

  private void lstClearLogs() {
    Log.d(LOGTAG, "lstClearLogs");
    try {
      // Waits for clearing to end; destroy then closes the process's streams.
      Process clearProcess = Runtime.getRuntime().exec("logcat -c");
      clearProcess.waitFor();
      clearProcess.destroy();
    } catch (Exception e) {
      e.printStackTrace();
      // clearLanneNia reports it as a failure event.
      throw new RuntimeException(e);
    }
  }

  /**
   * Dumps logcat at Debug level and above into a file, reads it back, deletes the file, and
   * returns the text, or null if it fails.
   */
  private String getLogsFromLogCat(int iNumOfMessages) {
    String lanneNia = null;
    try {
      String strLogFilePath;
      // Set the log file path, the only external storage path accessible is:-
      // /sdcard/Android/data/pkg.name/files/native-adb-logs.txt
      // From the above path get the parent path, so we get:-
      // /sdcard/Android/data/pkg.name/native-adb-logs.txt
      File[] externalStorageDirs = this.reactContext.getExternalFilesDirs(null);
      if (null != externalStorageDirs && externalStorageDirs.length > 0) {
        // Uses the parent of the first external files dir, e.g. ".../files" becomes its parent
        // folder.
        strLogFilePath = externalStorageDirs[0].getParentFile().getAbsolutePath() + "/native-adb-logs.txt";
      } else {
        // Try internal file directory as last resort
        strLogFilePath = this.reactContext.getFilesDir().getAbsolutePath() + "/native-adb-logs.txt";
      }

      // Clear out the file if the previous logcat process did not delete it
      File logFile = new File(strLogFilePath);
      try {
        // Truncate the file
        FileWriter fw = new FileWriter(logFile, false);
        // Opening in non-append mode empties any file a previous run left behind.
        fw.flush();
        fw.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Create a new java process, with the given command args
      ProcessBuilder pb = new ProcessBuilder().command("logcat", "*:D", "-d");

      // Set the various types of output streams in the builder
      pb.redirectErrorStream(true);
      // Output and stderr both go to the file, so error text from logcat is mixed into the
      // captured log.
      pb.redirectOutput(logFile);

      // Create the process with the builder
      Process logProcess = null;
      // If start fails, the method still sleeps and then reads whatever the file holds, which may
      // be empty.
      try {
        logProcess = pb.start();
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Sleep for 5 second to give the logs time to collect
      Thread.sleep(5000);
      // With -d logcat exits after the dump; destroy ends it only if it is still running after 5
      // seconds.
      if (logProcess != null) {
        try {
          // Once that time is up, destroy the logging process
          logProcess.destroy();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // Read the captured logs
      try {
        // Initialize a new input stream reader for the captured log file
        BufferedReader txtReader = new BufferedReader(new FileReader(strLogFilePath));

        // Collect the lines of the log file into a StringBuilder
        StringBuilder log = new StringBuilder();
        String line;
        String ls = System.getProperty("line.separator");

        while ((line = txtReader.readLine()) != null) {
          log.append(line);
          log.append(ls);
        }
        txtReader.close();
        lanneNia = log.toString();

      } catch (Exception e) {
        e.printStackTrace();
        // A read failure returns null and leaves the log file in place.
        return null;
      }

      // Delete the log file
      try {
        logFile.delete();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.e(LOGTAG, "getLogsFromLogCat, exception in destroying process");
      return null;
    }
    return lanneNia;
  }

  /**
   * Earlier approach that collects at Warning level and above and returns up to iNumOfMessages
   * lines, newest first, stdout before stderr; not called in this class.
   */
  private String getLogsFromLogCat_old(int iNumOfMessages) {
    LinkedList<String> lines = new LinkedList<String>();
    LinkedList<String> errorLines = new LinkedList<String>();
    String lanneNia = "";
    Log.d(LOGTAG, "getLogsFromLogCat");
    try {
      Process process = Runtime.getRuntime().exec("logcat *:W -d");
      Reader errorReader = new Reader(process.getErrorStream(), errorLines, iNumOfMessages);
      Reader inputReader = new Reader(process.getInputStream(), lines, iNumOfMessages);
      errorReader.start();
      inputReader.start();
      // The readers may still be waiting after 7 seconds; stopThread only sets a flag and is seen
      // on the next line read.
      Thread.sleep(7000);        // wait to get all the logs
      try {
        process.destroy();
      } catch (Exception e) {
        e.printStackTrace();
        Log.e(LOGTAG, "getLogsFromLogCat, exception in destroying process");
      }
      errorReader.stopThread();
      inputReader.stopThread();
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      // Add the input logs and then error logs, newest first
      ListIterator<String> inputReversed = lines.listIterator(lines.size());
      int totalLogs = 0;
      // Walks backwards from the end, so the latest lines come first in the output.
      while (totalLogs < iNumOfMessages && inputReversed.hasPrevious()) {
        lanneNia = lanneNia + inputReversed.previous();
        lanneNia = lanneNia + "\n";
        totalLogs = totalLogs + 1;
      }
      ListIterator<String> errorReversed = errorLines.listIterator(errorLines.size());
      while (totalLogs < iNumOfMessages && errorReversed.hasPrevious()) {
        lanneNia = lanneNia + errorReversed.previous();
        lanneNia = lanneNia + "\n";
        totalLogs = totalLogs + 1;
      }

    } catch (Exception e) {
      e.printStackTrace();
      Log.d(LOGTAG, "getLogsFromLogCat, failed");
    }
    Log.d(LOGTAG, "getLogsFromLogCat, returning logs");
    return lanneNia;
  }

  /**
   * The map is added under "params" only when it is non-null.
   */
  private void sendCollectLogsResult(String result, WritableMap map) {
    WritableMap params = Arguments.createMap();
    params.putString("result", result);
    if (null != map) {
      params.putMap("params", map);
    }
    sendEvent("lstCollectLogsResult", params);
  }

  private void sendEvent(String eventName, WritableMap params) {
    this.reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  /**
   * Converts only the Null, Boolean, Number, String and Map types; array values are skipped, and
   * all numbers become doubles.
   */
  private JSONObject convertMapToJson(ReadableMap readableMap) throws JSONException {
    JSONObject object = new JSONObject();
    ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      switch (readableMap.getType(key)) {
        case Null:
          object.put(key, JSONObject.NULL);
          break;
        case Boolean:
          object.put(key, readableMap.getBoolean(key));
          break;
        case Number:
          object.put(key, readableMap.getDouble(key));
          break;
        case String:
          object.put(key, readableMap.getString(key));
          break;
        case Map:
          object.put(key, convertMapToJson(readableMap.getMap(key)));
          break;
      }
    }
    return object;
  }
}

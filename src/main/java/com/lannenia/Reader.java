/*
 * Thread copying stream lines into a caller-owned list until end of stream, stopThread sets the
 * flag, or the line limit is passed.
 */
package com.lannenia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

class Reader extends Thread {
  LinkedList<String> lines;
  int maxEntries;
  public volatile boolean isThreadStopped = false;

  InputStream inputStream;

  Reader(InputStream is, LinkedList<String> lines, int max) {
    this.inputStream = is;
    this.lines = lines;
    this.maxEntries = max;
  }

  @Override
  public void run() {

    try {
      InputStreamReader isr = new InputStreamReader(this.inputStream);
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      int totalLines = 0;
      // The flag is seen only after readLine returns; with max 2, three lines are added, as the
      // count is tested before incrementing.
      while ((line = br.readLine()) != null && !isThreadStopped && totalLines <= maxEntries) {
        totalLines = totalLines + 1;
        lines.add(line);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void stopThread() {
    isThreadStopped = true;
  }
}

/*
 * Holds a callback script, its repeat period and when it last ran.
 */
package com.selvidex.ap37;

public class Timeout {
  public String callback;
  public int time;
  public long lastRun;

  public Timeout(String callback, int time) {
    this.callback = callback;
    this.time = time;
    this.lastRun = System.currentTimeMillis();
  }
}

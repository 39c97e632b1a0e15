/*
 * Plain record of one launcher entry: an activity or pinned shortcut, its label, and whether its
 * package repeats.
 */
package com.selvidex.ap37;

public class App {
  public String packageName;
  public String activityName;
  public String name;

  public boolean duplicatedPackageName;

  public boolean shortcut = false;
  public String shortcutId;

  public App(String packageName, String activityName, String name) {
    this.packageName = packageName;
    this.activityName = activityName;
    this.name = name;
  }
}

/*
 * Sends log messages to android.util.Log under the one tag "AppDataSDK", prefixing each with the
 * caller's name in brackets. Every method except error prints only while DEBUG is on. DEBUG starts
 * false, so by default only error output appears.
 */
package com.zenlalio.appdata.common;

import android.util.Log;

public class LogUtil
{
  /**
   * Static and shared by all callers; setDebugMode flips it for the whole process.
   */
  private static boolean DEBUG = false;

  public static void i(String className, String content) {
    if (DEBUG)
      Log.i("AppDataSDK", "[" + className + "]" + content);
  }

  public static void i(String className, String content, Exception e)
  {
    if (DEBUG)
      Log.i("AppDataSDK", "[" + className + "]" + content, e);
  }

  public static void e(String className, String content)
  {
    if (DEBUG)
      Log.e("AppDataSDK", "[" + className + "]" + content);
  }

  /**
   * Logs regardless of DEBUG, for messages that must always show.
   */
  public static void error(String className, String content)
  {
    Log.e("AppDataSDK", "[" + className + "]" + content);
  }

  public static void e(String className, String content, Exception e)
  {
    if (DEBUG)
      Log.e("AppDataSDK", "[" + className + "]" + content, e);
  }

  public static void d(String className, String content)
  {
    if (DEBUG)
      Log.d("AppDataSDK", "[" + className + "]" + content);
  }

  public static void d(String className, String content, Exception e)
  {
    if (DEBUG)
      Log.d("AppDataSDK", "[" + className + "]" + content, e);
  }

  public static void v(String className, String content)
  {
    if (DEBUG)
      Log.v("AppDataSDK", "[" + className + "]" + content);
  }

  public static void v(String className, String content, Exception e)
  {
    if (DEBUG)
      Log.v("AppDataSDK", "[" + className + "]" + content, e);
  }

  public static void w(String className, String content)
  {
    if (DEBUG)
      Log.w("AppDataSDK", "[" + className + "]" + content);
  }

  public static void w(String className, String content, Exception e)
  {
    if (DEBUG)
      Log.w("AppDataSDK", "[" + className + "]" + content, e);
  }

  public static void wtf(String className, String content)
  {
    if (DEBUG)
      Log.wtf("AppDataSDK", "[" + className + "]" + content);
  }

  public static void wtf(String className, String content, Exception e)
  {
    if (DEBUG)
      Log.wtf("AppDataSDK", "[" + className + "]" + content, e);
  }

  /**
   * Turns output from every level but error on or off from then on.
   */
  public static void setDebugMode(boolean debug)
  {
    DEBUG = debug;
  }
}

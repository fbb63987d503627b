/*
 * Interface for status notification, logging and Android Context access that an implementer
 * provides.
 */
package com.renbezo.audp.helpers;

import android.content.Context;

public interface AudpEnvironment {

  void notifyStatus(boolean success, boolean observe, String result);

  void log(int lvl, boolean notify, String file, String tag, long size, long id, boolean append, Throwable th, Object extra);
  
  Context getContext();
}

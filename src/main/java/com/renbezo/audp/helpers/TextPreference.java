/*
 * A Preference that only passes the XML-inflation constructor through and adds no behaviour of its
 * own.
 */
package com.renbezo.audp.helpers;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class TextPreference extends Preference {
  public TextPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}

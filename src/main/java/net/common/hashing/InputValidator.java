/*
 * Static checks, each false on null, that a login name or an email matches a fixed pattern and
 * that a password is long enough.
 */
package net.common.hashing;

import java.util.regex.Pattern;

/**
 * Checks of the login name, email and password typed by the user.
 */
public class InputValidator {
  private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
  /**
   * Accepts 2 to 100 characters.
   */
  private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9._%+@-]{2,100}$");

  /** A login name, such as an email: letters, digits and . _ % + @ - only. */
  public static boolean isValidUsername(String name) {
    return name != null && USERNAME.matcher(name).matches();
  }

  public static boolean isValidEmail(String email) {
    return email != null && EMAIL.matcher(email).matches();
  }

  /** At least six characters, not all of them blank. */
  public static boolean isValidPassword(String password) {
    return password != null && password.length() >= 6 && password.trim().length() > 0;
  }
}

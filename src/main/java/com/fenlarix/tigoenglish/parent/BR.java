/*
 * Declares a single public integer constant, _all, set to zero.
 */
package com.fenlarix.tigoenglish.parent;

public class BR {
  public static final int _all = 0;
}

/*
 * Declares the app's custom GCM message permission name as a constant.
 */
package com.dalmemex;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE = "com.dalmemex.gcm.permission.C2D_MESSAGE";
  }
}

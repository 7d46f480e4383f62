/*
 * Holds this app's C2D_MESSAGE permission name as a constant.
 */
package com.lorrevik.tsource;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE = "com.lorrevik.tsource.permission.C2D_MESSAGE";
  }
}

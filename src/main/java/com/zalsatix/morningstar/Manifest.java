/*
 * Declares this package's custom permission name as a string constant.
 */
package com.zalsatix.morningstar;

public final class Manifest {
  public static final class permission {
    public final static java.lang.String C2D_MESSAGE="com.zalsatix.morningstar.C2D_MESSAGE";
  }
}

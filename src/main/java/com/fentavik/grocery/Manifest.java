package com.fentavik.grocery;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * The prefix equals BuildConfig.APPLICATION_ID, so it follows the flavor's application ID.
     */
    public static final String C2D_MESSAGE="com.fentavik.grocery.full.permission.C2D_MESSAGE";
  }
}

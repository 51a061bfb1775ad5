/*
 * Holds the permission name string used for cloud-to-device messages.
 */
package com.fentavik.grocery.full;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.fentavik.grocery.full.permission.C2D_MESSAGE"; 
    }
}

/*
 * Same cloud-message permission name, carrying the full package's prefix.
 */
package com.fentavik.grocery.lib;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.fentavik.grocery.full.permission.C2D_MESSAGE"; 
    }
}

/*
 * Holds the app's custom GCM receive-permission name as a string constant.
 */
package com.zalberen;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalberen.gcm.permission.C2D_MESSAGE";
    }
}

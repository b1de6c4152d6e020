/*
 * Holds the cloud-to-device messaging permission name as a string constant.
 */
package com.ixtalio.firstapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.outfitapp.permission.C2D_MESSAGE";
    }
}

/*
 * Holds the app's custom permission name as a string constant.
 */
package com.welvotra.dairyqueen.mydq;

public final class Manifest {
    
    public static final class permission {
        
        public static final String C2D_MESSAGE = "com.welvotra.dairyqueen.mydq.permission.C2D_MESSAGE";
        
    }
}

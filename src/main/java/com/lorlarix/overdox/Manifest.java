package com.lorlarix.overdox;

/**
 * Permissions required to send and receive push notifications
 */
public final class Manifest {
    /**
     * The lowercase name mirrors Android's Manifest.permission, so references read
     * Manifest.permission.C2D_MESSAGE.
     */
    public final static class permission {
    	/**
    	 * Permission Android requires to receive push notifications
    	 */
        public final static String C2D_MESSAGE = "com.lorlarix.overdox.permission.C2D_MESSAGE";
    }
}

package com.sytalix.cloroxpool;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Generated constant; change the manifest rather than this value.
         */
        public static final String C2D_MESSAGE="com.sytalix.cloroxpool.permission.C2D_MESSAGE";
    }
}

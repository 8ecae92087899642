package com.welbetec.g.aotu;

public final class Manifest {
    public static final class permission {
        /**
         * Permission string prefixed with this package name, com.welbetec.g.aotu.
         */
        public static final String XGPUSH_RECEIVE = "com.welbetec.g.aotu.permission.XGPUSH_RECEIVE";
    }
}

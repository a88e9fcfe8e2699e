package it.quanoto.app;

public final class Manifest {
    public static final class permission {
        /**
         * Full permission name, prefixed with the app package it.quanoto.app.
         */
        public static final String C2D_MESSAGE="it.quanoto.app.permission.C2D_MESSAGE";
    }
}

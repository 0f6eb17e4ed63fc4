package com.ixrotor.game;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixrotor.game.ondevice";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10102;
    public static final String VERSION_NAME = "1.1.2";

    public static final boolean ON_DEVICE = true;

    public static final String GAME_EXE_SHA256 =
            "f6ab367f757e6ee76695bc0d3e26957fb4e0a72a6e29f69cb3bc90efd35123ec";
    public static final String MERCE_EXE_SHA256 =
            "e409166c7d70c40a561412057e48f16979f37cbf20fa18977d9db00de0127a8b";
}

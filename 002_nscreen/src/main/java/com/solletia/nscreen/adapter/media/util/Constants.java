package com.solletia.nscreen.adapter.media.util;

public class Constants {
    public static final String APPLICATION_ACTION_KEY = "action";
    public static final String APPLICATION_BROADCAST_ACTION = "com.solletia.nscreen.app.adapter";
    public static final String APPLICATION_PACKAGE_KEY = "package";
    public static final String APPLICATION_PHOTO_KEY = "photo";
    public static final String APPLICATION_START_KEY = "start";
    public static final String APPLICATION_STOP_KEY = "stop";
    public static final String APPLICATION_TYPE_KEY = "type";
    public static final String COLON = ":";
    public static final String DOUBLE_COLON = "::";
    public static final String IOS_URL_PREFIX = "file://";
    public static final int IOS_URL_PREFIX_LENGTH = 7;
    public static final String REMOTE_PIC_CMD = "REMOTE_PIC_CMD";
    public static final String REMOTE_PIC_PATH = "REMOTE_PIC_PATH";
    public static final String REMOTE_PIC_ROTATE = "REMOTE_PIC_ROTATE";
    public static final String REMOTE_PLAY_ACTION = "com.solletia.nscreen.intent.action.remote_play_picture";
    public static final int RESERVE_SIZE = 10485760;
    public static final char SLASH = '/';
    public static final char SPLITCODE = '♀';
    public static final String TEMP_FILE_SUFFIX = ".tmp";
}

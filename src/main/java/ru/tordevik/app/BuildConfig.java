package ru.tordevik.app;

public final class BuildConfig {
    public static final String API_BASE_URL = "https://api.sample.example";
    public static final String APPLICATION_ID = "ru.tordevik.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean LOGIN_VK = true;
    public static final boolean LOGIN_YANDEX = true;
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "0.2";
}

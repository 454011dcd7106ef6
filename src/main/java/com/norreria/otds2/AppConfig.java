package com.norreria.otds2;

// APP GLOBAL CONFIG
public class AppConfig {
    /**
     * Sync appends "api_sync.php" directly, so this must end with a slash.
     */
    public static String BASE_URL = "http://localhost:8080/";
    //URL API
}

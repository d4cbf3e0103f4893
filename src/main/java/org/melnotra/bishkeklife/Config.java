/*
 * Holds constants that activities must share: preference keys, Intent extra names, request codes,
 * directory names and service endpoints. A sender and a receiver must use the same constant for an
 * extra to be found, as the add screens and SelectCategoryActivity do with TITLE, INFO,
 * FOLLOWLINK, UID and CATEGORY. Request codes used by one activity must differ so its
 * onActivityResult can tell the replies apart.
 */
package org.melnotra.bishkeklife;

public class Config {
    /**
     * This is a default-preference key. While its value is false or absent, both add screens open
     * PrivacyActivity on every resume.
     */
    public static final String YESPRIVACY = "yesprivacy";

    public static final String URLPRIVACY = "https://media-host.example:9443/privacy.html";
    public static final String TOKEN = "token";

    public static final String KEY_GDPR = "key_gdpr";
    //--- Activity request code: RC
    public static final int SELECT_VIDEO_REQUEST = 1000;
    /**
     * The add screens use this as a switch case label, which needs a compile-time constant, so it
     * must stay static final.
     */
    public static final int RC_SELECT_CATEGORY = 123;
    public static final int RC_ADD_YOUTUBE = 124;
    public static final int RC_OPEN_PRIVACY_FORVIDEO = 1112;
    public static final int RC_OPEN_PRIVACY_FORYOUTUBE = 1111;
    //--- Video compressor
    public static final String VIDEO_COMPRESSOR_APPLICATION_DIR_NAME = "KGLive";
    /**
     * These directory names carry their own leading and trailing slash.
     */
    public static final String VIDEO_COMPRESSOR_COMPRESSED_VIDEOS_DIR = "/Upload/";
    public static final String VIDEO_COMPRESSOR_TEMP_DIR = "/Temp/";
    public static final String VIDEO_RECORD_DIR = "/Records/";
    public static final String VIDEO_URL = "video_url";
    public static final String VIDEO_ID = "video_id";

    //--- Intent extra and bundle
    public static final String YOUTUBE_ID = "youtube_id";
    public static final String FOLLOWLINK = "followlink";
    public static final String INFO = "info";
    public static final String TITLE = "title";
    public static final String UID = "uid";
    public static final String TYPE = "type";
    public static final String CATEGORY = "category";
    public static final String COUNT_OPEN_SPINNER = "count_open_spinner";
    public static final String DYNLINK = "dynlink";
    public static final String ACTION = "action";
    public static final String TEMP = "temp";
    public static final String RATE = "rate";
    //--- SERVICE
    public static final String TV = "https://media-host.example:9443/webcam/tv.xml";
    public static final String WEBCAMS = "https://media-host.example:9443/webcam/webcam.xml";
    public static final String URLGETCOUNT = "http://media-host.example/webcam/getcount.php";
    public static final String VIDEO = "https://media-host.example:9443/webcam/video.php";
    public static final String URLPOST = "https://media-host.example:9443/webcam/post.php";
    public static final String URLGETVIDEO = "https://media-host.example:9443/webcam/get.php";
    public static final String URLDETAIL = "https://media-host.example:9443/webcam/getdetail.php";
    public static final String URLRATE = "https://media-host.example:9443/webcam/rate.php";
    public static final String URLUSER = "https://media-host.example:9443/webcam/user.php";
}

package net.ralleria.roularta.rmgmagazine.models;

import android.os.Environment;

public class Constants {
    /** Root of everything the app keeps: downloads under pdf/, and the saved dates and editions. */
    public static String CACHE_FOLDER_NAME = Environment.getExternalStorageDirectory()
            + "/Android/data/net.ralleria.roularta.rmgmagazine/.DB";

    /** Which login this app offers: the triplet form when true, OAuth when false. */
    public static boolean TRIPLET_LOGIN = false;

    /** The Twixl reader's licence key; none is configured. */
    public static String TWIXL_READER_KEY = "";

    public static String getArticleUrl(String articleId) {
        return WebserviceConstants.BASE_URL + "pages/article.html?id=" + articleId;
    }

    public static String getOpinionUrl(String opinionId) {
        return WebserviceConstants.BASE_URL + "pages/opinion.html?id=" + opinionId;
    }
}

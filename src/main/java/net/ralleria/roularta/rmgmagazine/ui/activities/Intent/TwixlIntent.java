/*
 * Intent that opens a publication in the custom Twixl reader activity. The constructor first
 * writes static reader state: app context, subPath, the current publication and its key. It then
 * validates the API key and either targets CustomTwixlReaderAndroidActivity with the reader extras
 * or throws the key's error. That static state is set before the check, so it remains even when
 * construction throws. The two setPage methods add a target page plus one form of article
 * reference.
 */
package net.ralleria.roularta.rmgmagazine.ui.activities.Intent;

import android.content.Context;
import android.content.Intent;

import com.twixlmedia.androidreader.ReaderApplication;
import com.twixlmedia.androidreader.Util;
import com.twixlmedia.androidreader.extra.TMLog;
import com.twixlmedia.androidreader.staticlib.TwixlReaderApiKey;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.ui.activities.CustomTwixlReaderAndroidActivity;

public class TwixlIntent extends Intent
{

    public TwixlIntent(Context contextOrNull, String keyOrNull, Publication currentTwixlPublication, boolean useOldScrubberControl)
    {
        ReaderApplication.setAppContext(contextOrNull);

        // For publication key "ABC123" this becomes ".DB/pdf/ABC123/TWIXL_LAYOUT/twixl"; the same
        // path is also passed as the appPath extra.
        ReaderApplication.subPath = ".DB/pdf/" + currentTwixlPublication.getPublicationKey() + "/TWIXL_LAYOUT/twixl";

        RMGApplication.currentTwixlPublication = currentTwixlPublication;

        TwixlReaderApiKey tkey = new TwixlReaderApiKey(keyOrNull, contextOrNull);

        CustomTwixlReaderAndroidActivity.setPublicationkey(currentTwixlPublication.getPublicationKey());

        if (tkey.isValid())
        {
            this.setClass(contextOrNull, CustomTwixlReaderAndroidActivity.class);
            this.putExtra("appPath", ReaderApplication.subPath);
            this.putExtra("appType", "library");
            this.putExtra("showNagScreen", tkey.getShowNagScreen());
            this.putExtra("useOldScrubber", useOldScrubberControl);

            Util.readPlist(contextOrNull);
        }
        else
        {
            throw new RuntimeException(tkey.getError());
        }
    }

    public void setPageForArticleName(String article, int page){
        TMLog.ed(getClass(), "setPageForArticleName");
        // Negative pages throw, while page 0 is accepted.
        if(page<0) throw new NullPointerException("Page must be greater than 0");
        this.putExtra("gotoPage", page);
        this.putExtra("gotoStringArticle", article);
        // Removing the other article key keeps the string and number forms mutually exclusive. For
        // example, calling setPageForArticleName after setPageForArticleNumber leaves only
        // gotoStringArticle.
        if(this.getExtras().containsKey("gotoIntArticle")){
            this.removeExtra("gotoIntArticle");
        }
    }

    public void setPageForArticleNumber(int article, int page){
        TMLog.ed(getClass(), "setPageForArticleNumber");
        if(page<0) throw new NullPointerException("Page must be greater than 0");
        this.putExtra("gotoPage", page);
        this.putExtra("gotoIntArticle", article);
        if(this.getExtras().containsKey("gotoStringArticle")){
            this.removeExtra("gotoStringArticle");
        }
    }
}

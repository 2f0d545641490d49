package net.ralleria.roularta.rmgmagazine.ui.reader;

import android.app.Activity;

import net.ralleria.roularta.rmgmagazine.models.Publication;

/**
 * A reader that waits for one publication's download, then opens it from the given activity.
 */
public abstract class BaseReader {
    protected Publication publication;
    protected Activity activity;

    public Publication getPublication() {
        return publication;
    }

    public void setPublication(Publication publication) {
        this.publication = publication;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public abstract void open();
}

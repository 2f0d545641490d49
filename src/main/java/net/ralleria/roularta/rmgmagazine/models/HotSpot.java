package net.ralleria.roularta.rmgmagazine.models;

/**
 * A link area on a page that points at an article.
 */
public class HotSpot {
    private String target;
    private String title;

    public String getTarget() {
        return target;
    }

    public String getTitle() {
        return title;
    }
}

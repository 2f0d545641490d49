/*
 * Groups the publications of one date and converts the group to and from JSON, nesting each
 * Publication through its own fromJson and toJson. publicationDateKey is not part of the JSON, so
 * it is lost on a round trip and must be set again with setPublicationDateKey.
 */
package net.ralleria.roularta.rmgmagazine.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The publications that appear on one date (yyyyMMdd), with the date's price when it is for sale.
 */
public class PublicationDate {
    private String date;
    private String publicationDateKey;
    private String price;
    private ArrayList<Publication> publicationList;

    public PublicationDate(String date, ArrayList<Publication> publicationList) {
        this.date = date;
        this.publicationList = publicationList;
    }

    public static PublicationDate fromJson(JSONObject json) {
        ArrayList<Publication> publications = new ArrayList<>();
        JSONArray array = json.optJSONArray("publications");
        // A missing publications array gives an empty list rather than null, so toJson and
        // getPublicationList callers can loop over the result without a check.
        for (int i = 0; array != null && i < array.length(); i++) {
            publications.add(Publication.fromJson(array.optJSONObject(i)));
        }
        PublicationDate publicationDate = new PublicationDate(json.optString("date", null), publications);
        publicationDate.price = json.optString("price", null);
        return publicationDate;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray publications = new JSONArray();
        for (Publication publication : publicationList) {
            publications.put(publication.toJson());
        }
        // A null date or price is dropped by JSONObject.put, and fromJson reads it back as null.
        return new JSONObject().put("date", date).put("price", price).put("publications", publications);
    }

    public String getDate() {
        return date;
    }

    public String getPublicationDateKey() {
        return publicationDateKey;
    }

    public void setPublicationDateKey(String publicationDateKey) {
        this.publicationDateKey = publicationDateKey;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public ArrayList<Publication> getPublicationList() {
        return publicationList;
    }
}

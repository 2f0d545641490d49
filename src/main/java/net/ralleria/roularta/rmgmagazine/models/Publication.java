/*
 * Models one publication as it is read from and written to JSON, with a getter and most often a
 * setter for each field. fromJson and toJson use the same sixteen keys, so a publication written
 * with toJson and read back with fromJson keeps every field. Missing text keys become null, a
 * missing aantalTar becomes 0 and missing flags become false. localPathToCover, otlPdf and sol
 * have no setters, so only fromJson fills them.
 */
package net.ralleria.roularta.rmgmagazine.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One edition of a magazine. Its key ends with its publication date (yyyyMMdd); the same JSON form
 * comes from the webservices and is kept on the device.
 */
public class Publication {
    private String publicationKey;
    private String magazineName;
    private String date;
    private String publicationDate;
    private String nr;
    private String cover;
    private String localPathToCover;
    private String editionCode;
    private int aantalTar;
    private boolean otl;
    private boolean otlPdf;
    private boolean pdf;
    private boolean sol;
    private boolean extra;
    private String price;
    private String skuId;

    /**
     * Leaves every field at its default: null for text, 0 for aantalTar and false for the flags.
     */
    public Publication() {
    }

    /**
     * Sets only the two sale fields; the rest stay at their defaults until set.
     */
    public Publication(String price, String skuId) {
        this.price = price;
        this.skuId = skuId;
    }

    public static Publication fromJson(JSONObject json) {
        // Price and SKU go through the constructor; JSON without these keys gives null for both.
        Publication publication = new Publication(json.optString("price", null), json.optString("skuId", null));
        publication.publicationKey = json.optString("publicationKey", null);
        publication.magazineName = json.optString("magazineName", null);
        publication.date = json.optString("date", null);
        publication.publicationDate = json.optString("publicationDate", null);
        publication.nr = json.optString("nr", null);
        publication.cover = json.optString("cover", null);
        publication.localPathToCover = json.optString("localPathToCover", null);
        publication.editionCode = json.optString("editionCode", null);
        // Explicit fallback of 0; optInt also falls back to 0 for a value it cannot read as a
        // number.
        publication.aantalTar = json.optInt("aantalTar", 0);
        publication.otl = json.optBoolean("otl");
        publication.otlPdf = json.optBoolean("otlPdf");
        publication.pdf = json.optBoolean("pdf");
        publication.sol = json.optBoolean("sol");
        publication.extra = json.optBoolean("extra");
        return publication;
    }

    public JSONObject toJson() throws JSONException {
        // JSONObject.put drops a key whose value is null instead of writing it, and fromJson reads
        // an absent key back as null, so null fields survive the round trip.
        return new JSONObject().put("publicationKey", publicationKey).put("magazineName", magazineName)
                .put("date", date).put("publicationDate", publicationDate).put("nr", nr).put("cover", cover)
                .put("localPathToCover", localPathToCover).put("editionCode", editionCode)
                .put("aantalTar", aantalTar).put("otl", otl).put("otlPdf", otlPdf).put("pdf", pdf)
                .put("sol", sol).put("extra", extra).put("price", price).put("skuId", skuId);
    }

    public String getPublicationKey() {
        return publicationKey;
    }

    public void setPublicationKey(String publicationKey) {
        this.publicationKey = publicationKey;
    }

    public String getMagazineName() {
        return magazineName;
    }

    public void setMagazineName(String magazineName) {
        this.magazineName = magazineName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(String publicationDate) {
        this.publicationDate = publicationDate;
    }

    public String getNr() {
        return nr;
    }

    public void setNr(String nr) {
        this.nr = nr;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getLocalPathToCover() {
        return localPathToCover;
    }

    public String getEditionCode() {
        return editionCode;
    }

    public void setEditionCode(String editionCode) {
        this.editionCode = editionCode;
    }

    public int getAantalTar() {
        return aantalTar;
    }

    public void setAantalTar(int aantalTar) {
        this.aantalTar = aantalTar;
    }

    public boolean isOtl() {
        return otl;
    }

    public void setOtl(boolean otl) {
        this.otl = otl;
    }

    public boolean isOtlPdf() {
        return otlPdf;
    }

    public boolean isPdf() {
        return pdf;
    }

    public void setPdf(boolean pdf) {
        this.pdf = pdf;
    }

    public boolean isSol() {
        return sol;
    }

    public boolean isExtra() {
        return extra;
    }

    public void setExtra(boolean extra) {
        this.extra = extra;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    @Override
    public String toString() {
        // Shows only the key, the magazine name and the date. equals is not overridden, so two
        // equal-looking publications are still different objects.
        return "Publication{" + publicationKey + ", " + magazineName + ", " + date + "}";
    }
}

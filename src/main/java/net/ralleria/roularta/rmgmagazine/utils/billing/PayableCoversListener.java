/*
 * Receives priced covers from BillingInfo, or null when the query cannot start.
 */
package net.ralleria.roularta.rmgmagazine.utils.billing;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.PublicationDate;

public interface PayableCoversListener {
    void onPayableCoversLoaded(ArrayList<PublicationDate> payableCovers);
}

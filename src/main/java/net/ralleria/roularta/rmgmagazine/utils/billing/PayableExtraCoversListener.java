/*
 * Receives extra covers with raw store prices from BillingInfo, or null when no query ran.
 */
package net.ralleria.roularta.rmgmagazine.utils.billing;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.Publication;

public interface PayableExtraCoversListener {
    void onPayableExtraCoversLoaded(ArrayList<Publication> payableExtraCovers);
}

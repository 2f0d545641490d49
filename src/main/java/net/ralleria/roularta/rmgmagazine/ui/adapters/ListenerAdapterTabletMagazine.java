package net.ralleria.roularta.rmgmagazine.ui.adapters;

import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadGlobal;

/**
 * Told which layout of a publication the user wants, with the download that fetches it.
 */
public interface ListenerAdapterTabletMagazine {
    void onClickLayout(PublicationDate publicationDate, Publication publication, DownloadGlobal downloadGlobal);
}

/*
 * Downloads, in the background, every publication for the newest publication date when the user
 * has access and that date is not yet downloaded. The push extension enqueues this worker for
 * silent pushes. It refreshes the app's connection flag, fetches the covers, looks only at the
 * first entry and reports success in every case, so WorkManager never retries a skipped or failed
 * run.
 */
package net.ralleria.roularta.rmgmagazine.push;

import android.content.Context;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.receiver.ConnectionBroadcastReceiver;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

public class DownloadBackgroundWorker extends Worker {

    public DownloadBackgroundWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Only download when the user has access
        if (Utils.Login.hasAccess(getApplicationContext())) {
            // Current internet reachability is recorded on the application object before any
            // network call is made.
            RMGApplication.getInstance().setDeviceConnected(ConnectionBroadcastReceiver.hasInternetAccess(getApplicationContext()));
            ArrayList<PublicationDate> publicationDates = WebservicesController.getCovers(getApplicationContext());
            if (publicationDates != null && publicationDates.size() > 0) {
                // Only the first returned date is checked; later dates in the list are never
                // downloaded here.
                PublicationDate pub = publicationDates.get(0);
                if (!Utils.Publication.isPublicationDateDownloaded(pub)) {
                    // Download every publication for publication date
                    if (Looper.myLooper() == null) Looper.prepare();
                    // A worker thread has no Looper by default, so one is prepared first. The null
                    // check matters because Looper.prepare throws when called a second time on the
                    // same thread.
                    Utils.Download.downloadAllPublicationsForPublicationDate(getApplicationContext(), pub);
                }
            }
        }
        // Success is returned even without access or with an empty cover list, so the request
        // simply finishes.
        return ListenableWorker.Result.success();
    }

}

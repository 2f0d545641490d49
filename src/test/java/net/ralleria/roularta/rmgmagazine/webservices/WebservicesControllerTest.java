/*
 * Calls the static WebservicesController requests against the test server and checks how the
 * replies are parsed. The checks cover the grouping of covers by date, the extra editions, the
 * versioning block and the triplet login. The last test stops the server and checks what each
 * request returns then. Each request is made directly, with no screen involved; the login's
 * listener is turned into a return value by login().
 */
package net.ralleria.roularta.rmgmagazine.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import net.ralleria.roularta.rmgmagazine.AppTestCase;
import net.ralleria.roularta.rmgmagazine.listener.LoginListener;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;

public class WebservicesControllerTest extends AppTestCase {

    @Test
    public void coversComeGroupedByDateNewestFirst() {
        // Worked result: three dates, newest first. The first date holds two publications, its
        // cover URL is the server base plus images/ and the key, and its price is "0".
        ArrayList<PublicationDate> covers = WebservicesController.getCovers(app);
        assertEquals(3, covers.size());
        assertEquals("20261210", covers.get(0).getDate());
        assertEquals("20261126", covers.get(2).getDate());
        assertEquals(2, covers.get(0).getPublicationList().size());
        assertEquals("0", covers.get(0).getPrice());
        Publication first = covers.get(0).getPublicationList().get(0);
        assertEquals("DBMAG20261210", first.getPublicationKey());
        assertEquals(server.getBaseUrl() + "images/DBMAG20261210.png", first.getCover());
        assertTrue(first.isOtl() && first.isPdf());
        assertEquals(2, first.getAantalTar());
    }

    @Test
    public void extraEditionsAndTheVersioningBlockComeFromTheServer() {
        ArrayList<Publication> specials = WebservicesController.getEsingles();
        assertEquals(2, specials.size());
        assertTrue(specials.get(0).isExtra());
        assertEquals("4.2.0", WebservicesController.getVersioningBlock(app).getMinimumVersion());
        // No splash advertisement is expected from this server.
        assertNull(WebservicesController.getSplashAdvertisement(app));
    }

    @Test
    public void tripletLoginIsCheckedByTheServer() {
        // A single wrong house number fails with the server's message. Empty fields fail with a
        // separate message asking for all three.
        assertTrue(login("123456", "1000", "12"));
        assertEquals("", app.loginError);
        assertFalse(login("123456", "1000", "13"));
        assertEquals("Ces données ne correspondent à aucun abonnement.", app.loginError);
        assertFalse(login("", "", ""));
        assertEquals("Veuillez remplir les trois champs.", app.loginError);
    }

    /**
     * Turns the asynchronous login into a boolean. The AtomicReference stays null until
     * onLoginPerformed runs, and waitUntil holds the test until then. needToLogout is ignored.
     */
    private boolean login(String number, String zipCode, String houseNumber) {
        AtomicReference<Boolean> answer = new AtomicReference<>();
        WebservicesController.getTripletLogin(new LoginListener() {
            @Override
            public void onLoginPerformed(boolean success) {
                answer.set(success);
            }

            @Override
            public void needToLogout() {
            }
        }, number, zipCode, houseNumber);
        waitUntil(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void anUnreachableServerGivesEmptyListsAndNull() {
        // Once the server is stopped, list requests return empty lists and object requests return
        // null. The login reports false.
        server.stop();
        assertTrue(WebservicesController.getCovers(app).isEmpty());
        assertTrue(WebservicesController.getEsingles().isEmpty());
        assertTrue(WebservicesController.getExtraTabs(app).isEmpty());
        assertNull(WebservicesController.getVersioningBlock(app));
        assertNull(WebservicesController.getWhatsNewInfo());
        assertFalse(login("123456", "1000", "12"));
    }
}

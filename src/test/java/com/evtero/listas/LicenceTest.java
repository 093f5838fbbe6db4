/*
 * Robolectric tests of the paid licence. TestBilling is given a purchase, MainActivity checks it
 * on start, and the drawer then shows the paid entries or the buy entry. KanKeeper.verifyKan is
 * also tested directly with text encryptors. The After method clears the placed purchase, so no
 * test starts out paid.
 */
package com.evtero.listas;

import static org.junit.Assert.*;

import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.evtero.listas.kan.KanKeeper;
import com.evtero.listas.kan.License;
import com.evtero.listas.kan.Purchase;
import com.evtero.listas.kan.TestBilling;

import org.jasypt.util.text.BasicTextEncryptor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @After
    public void unpaid() {
        TestBilling.place(null);
    }

    // Licence check: a right payload turns MainActivity paid; a wrong one leaves (and turns) it free
    @Test
    public void rightPayloadTurnsPaidWrongPayloadStaysFree() {
        MainActivity paid = Apps.startMain(true);
        assertTrue(License.getInstance(paid).gotLicense());
        assertPremiumDrawer(paid, true);

        // A new MainActivity started with a wrong payload turns the licence off again, even after
        // the paid start above.
        TestBilling.place(TestBilling.purchase("other"));
        MainActivity free = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(License.getInstance(free).gotLicense());
        assertPremiumDrawer(free, false);
    }

    // KanKeeper: no purchase, no payload, an undecryptable or foreign payload fail; the right one passes
    @Test
    public void verifyKanRejectsMissingOrBadPayload() {
        // k must decrypt TestBilling's payloads for the last assertion to hold. other uses a
        // different key, so what it encrypts does not decrypt to the expected payload.
        BasicTextEncryptor k = new BasicTextEncryptor();
        k.setPassword("YOUR_ENCRYPTOR_PASSWORD");
        BasicTextEncryptor other = new BasicTextEncryptor();
        other.setPassword("another");
        assertFalse(KanKeeper.verifyKan(null, k));
        assertFalse(KanKeeper.verifyKan(purchase(null), k));
        assertFalse(KanKeeper.verifyKan(purchase("not encrypted at all"), k));
        assertFalse(KanKeeper.verifyKan(purchase(other.encrypt("kanload")), k));
        // A trailing space fails, so the payload must match exactly.
        assertFalse(KanKeeper.verifyKan(TestBilling.purchase("kanload "), k));
        assertTrue(KanKeeper.verifyKan(TestBilling.purchase("kanload"), k));
    }

    private static Purchase purchase(String payload) {
        // Built by hand, so the payload goes in as given: null, plain text or encrypted with
        // another key.
        return new Purchase("order", "com.evtero.listas", "premium_lists", 0L, 0, payload, "token");
    }

    private static void assertPremiumDrawer(MainActivity a, boolean plus) {
        Menu m = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        // Paste and import show only when paid; buy shows only when free.
        assertEquals(plus, m.findItem(R.id.action_paste).isVisible());
        assertEquals(plus, m.findItem(R.id.action_import).isVisible());
        assertEquals(!plus, m.findItem(R.id.action_buy).isVisible());
    }
}

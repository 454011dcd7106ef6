/*
 * Checks MainActivity's startup wiring and the backup list screen: the asset page is loaded, the
 * WebView sits in its container, all five bridges are registered under their names, pulling down
 * reloads the page, and the Android bridge can turn swiping off.
 */
package com.norreria.otds2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void startsPageWithBridges() throws Exception {
        assertEquals("file:///android_asset/index.html", web().getLastLoadedUrl());
        assertSame(activity.findViewById(R.id.webViewContainer), activity.webView.getParent());
        assertTrue(android instanceof WebAppInterface);
        assertTrue(laporan instanceof LaporanInterface);
        assertTrue(bridge("Printer") instanceof PrinterInterface);
        assertTrue(bridge("ZPL") instanceof ZPLInterface);
        assertTrue(bridge("Doc") instanceof DocInterface);

        android.newCustomer("{\"nama\":\"budi\",\"nopol\":\"B 1 A\"}");
        assertEquals("BUDI", new JSONArray(android.getCustomer("")).getJSONObject(0).getString("nama"));

        // pulling down reloads the page and ends the spinner
        java.lang.reflect.Field pull = activity.swipeRefresh.getClass().getDeclaredField("mListener");
        pull.setAccessible(true);
        activity.swipeRefresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(activity.swipeRefresh)).onRefresh();
        assertEquals(1, web().getReloadInvocations());
        assertFalse(activity.swipeRefresh.isRefreshing());

        android.setSwipeEnabled(false);
        // Idling lets any work the bridge posted to the main thread run before isEnabled is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.swipeRefresh.isEnabled());
        assertEquals(AppConfig.BASE_URL, android.getBaseUrl());
    }

    @Test
    public void restoreListsBackups() {
        // RestoreActivity can be started on its own and shows its backup list.
        ListView lv = Robolectric.setupActivity(RestoreActivity.class).findViewById(R.id.lv_backups);
        assertNotNull(lv);
    }
}

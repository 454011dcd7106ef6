package com.norreria.otds2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import server.ApiServer;

public class ServerJobsTest extends AppTest {
    @Rule
    public TemporaryFolder received = new TemporaryFolder();
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0, Paths.get("stubs/server/data"), received.getRoot().toPath());
        AppConfig.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void customersFromServer() throws Exception {
        android.syncCustomer();
        List<String> calls = pageCalls("syncCustomerDone()");
        assertEquals(List.of("updateSyncProgress(40)", "updateSyncProgress(80)", "updateSyncProgress(100)",
                "syncCustomerDone()"), calls);
        JSONArray all = new JSONArray(android.getCustomer(""));
        assertEquals(5, all.length());
        assertEquals(110, all.getJSONObject(0).getInt("id_bengkel"));
        assertEquals("F 2330 CD", new JSONObject(android.getCustomerDetail(102)).getString("nopol"));
        syncBrokenPage(android::syncCustomer, "{\"nama\":\"X\"}");
        assertEquals(1, new JSONArray(android.getCustomer("")).length());

        // offline: the page is told at once and the customers stay
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        android.syncCustomer();
        assertEquals(List.of("syncInternetError()"), pageCalls("syncInternetError()"));
        assertEquals(1, new JSONArray(android.getCustomer("")).length());
    }

    @Test
    public void regionsFromServer() throws Exception {
        android.syncWilayah();
        pageCalls("syncWilayahDone()");
        assertEquals(2, new JSONArray(android.getKota("")).length());
        assertEquals("[{\"id\":\"MEKARSARI\",\"text\":\"MEKARSARI\"},{\"id\":\"MEKARSARI JAYA\",\"text\":\"MEKARSARI JAYA\"}]",
                android.getDesa("BEKASI", "TAMBUN"));

        syncBrokenPage(android::syncWilayah, "{\"kota\":\"BOGOR\"}");
    }

    /** Serves one page whose row lacks its key and runs sync to its end; a customer must then be saved at once. */
    void syncBrokenPage(Runnable sync, String row) throws Exception {
        byte[] page = ("{\"hasil\":\"ok\",\"total\":1,\"data\":[" + row + "]}").getBytes("UTF-8");
        server.removeContext("/api_1.php");
        server.createContext("/api_1.php", ex -> {
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        sync.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && !t.isDaemon()) t.join(15000);
        ExecutorService other = Executors.newSingleThreadExecutor();
        assertTrue(other.submit(() -> customer("ANI", "B 2 A")).get(5, TimeUnit.SECONDS) > 0);
        other.shutdown();
    }

    @Test
    public void uploadSyncAndLogOut() throws Exception {
        android.updateAppAndMekanik("25", "FD1", "1", "1", "JAYA", "JL. A", "OTDS", "[]");
        long id = customer("BUDI", "B 1 A");
        jasa(id, "SERVIS", "10.000", "0", "10.000");

        laporan.logOut();
        assertTrue(web().getLastLoadedUrl().contains("Gagal Logout"));
        laporan.sync();
        assertEquals("syncError('Masih ada antrian yang belum selesai')", pageCalls("syncError").get(0));
        assertEquals("0", new JSONObject(android.getAppInfo()).getString("isupl"));

        pay("25", id);
        order("25", "ANI");
        laporan.sync();
        String done = pageCalls("syncDone").get(0);
        assertTrue(done, done.startsWith("syncDone(true,\"Diterima ws_bayar=2 ws_jasa=3"));
        assertEquals("1", new JSONObject(android.getAppInfo()).getString("isupl"));
        File[] kept = received.getRoot().listFiles((d, n) -> n.startsWith("sync_"));
        JSONObject sent = new JSONObject(new String(Files.readAllBytes(kept[0].toPath()), "UTF-8"));
        assertEquals("25", sent.getJSONArray("ws_jasa").getJSONObject(0).getString("batch_key"));
        assertEquals(2, sent.getJSONArray("ws_header").length());

        laporan.logOut();
        assertTrue(web().getLastLoadedUrl().contains("Data batch telah dibersihkan"));
        assertEquals("[]", android.getAntrian());
        assertEquals("[]", laporan.getKas());
        assertEquals("[]", android.getMekanik());
        android.updateAppAndMekanik("26", "FD2", "1", "1", "JAYA", "JL. A", "OTDS", "[{\"nama\":\"RUDI\",\"jabatan\":\"M\"}]");
        JSONObject info = new JSONObject(android.getAppInfo());
        assertEquals("26", info.getString("batch"));
        assertEquals("0", info.getString("isupl"));
    }

    @Test
    public void photoUpload() throws Exception {
        takePhoto("25", new byte[]{1, 2, 3});
        takePhoto("25", new byte[]{4, 5});
        // a server that cannot be reached takes nothing: both stay to be sent
        String url = AppConfig.BASE_URL;
        AppConfig.BASE_URL = "http://127.0.0.1:1/";
        Doc().startUpload("25");
        assertEquals("uploadDone(0,2)", pageCalls("uploadDone").get(0));
        AppConfig.BASE_URL = url;
        Doc().startUpload("25");
        assertEquals("uploadDone(2,2)", pageCalls("uploadDone").get(0));
        JSONArray list = new JSONArray(Doc().getListFoto("25"));
        assertEquals(1, list.getJSONObject(0).getInt("status"));
        assertEquals(1, list.getJSONObject(1).getInt("status"));
        File held = new File(received.getRoot(), "upload/25/" + list.getJSONObject(1).getString("nama_file"));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(held.toPath()));
    }
}

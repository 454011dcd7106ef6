/*
 * Shared Robolectric base for the app tests: before each test it clears the FileProvider cache,
 * builds and starts MainActivity, and takes the Android and Laporan bridges from the shadow
 * WebView, so tests call them the way the page does. Helpers create data through those bridges
 * (customer, jasa, part, order, pay), set up a bonded Bluetooth printer whose output collects in
 * printed, run the main looper until the page receives a given JavaScript call, and act out a
 * camera capture. Work done on other threads is polled with a 15-second limit instead of being
 * assumed finished.
 */
package com.norreria.otds2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Starts the app as its launcher does and hands the tests its registered bridges. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * A fresh activity for each test, because start runs before every one.
     */
    MainActivity activity;
    WebAppInterface android;
    LaporanInterface laporan;

    @Before
    public void start() throws Exception {
        // FileProvider keeps the files folder of the first test in a static cache; each test has its own
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // setup() runs create, start and resume, so onCreate has registered the bridges before
        // they are read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        android = bridge("Android");
        laporan = bridge("Laporan");
    }

    static final String MAC = "00:11:22:33:44:55";
    /**
     * Written by the reader thread and read by printed(String), so both sides lock on it.
     */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** A printer bonded on Robolectric's adapter; what reaches its socket gathers in printed. */
    BluetoothDevice bondPrinter() throws Exception {
        // Clears PrinterHelper's static socket, out and lastMac so nothing from an earlier test
        // carries over.
        PrinterHelper.socket = null;
        PrinterHelper.out = null;
        PrinterHelper.lastMac = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice(MAC);
        shadowOf(printer).setName("RPP02N");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        // The socket's output sink is drained on a daemon thread, so bytes the app writes to the
        // printer accumulate in printed without blocking the test, and the daemon flag lets the
        // JVM exit while the thread still waits.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                // The loop ends when read returns -1 at end of stream or 0.
                for (int n; (n = sink.read(b)) > 0; ) {
                    synchronized (printed) {
                        printed.write(b, 0, n);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return printer;
    }

    /** What reached the printer, one char a byte, once it holds end. */
    String printed(String end) throws InterruptedException {
        // Each round idles the main looper so posted work can write to the printer, then checks
        // again after 20 ms, for up to 15 seconds.
        long until = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String s;
            synchronized (printed) {
                s = printed.toString(StandardCharsets.ISO_8859_1);
            }
            if (s.contains(end)) return s;
            if (System.currentTimeMillis() > until) throw new AssertionError("no " + end + " in " + s);
            Thread.sleep(20);
        }
    }

    /**
     * Creates a customer of type HND through the bridge and returns the id it reports under
     * new_id_bengkel.
     */
    long customer(String nama, String nopol) throws Exception {
        String r = android.newCustomer(new JSONObject().put("nama", nama).put("nopol", nopol).put("type", "HND").toString());
        return new JSONObject(r).getLong("new_id_bengkel");
    }

    /**
     * Prices go in as the page formats them, with Rp and thousand dots; km 12.000 and bbm 2 are
     * fixed, and DatabaseJobsTest reads them back as 12000 and 2.
     */
    void jasa(long id, String service, String harga, String diskon, String total) throws Exception {
        android.insertJasa(new JSONObject().put("id", id).put("service", service).put("harga", harga)
                .put("diskon", diskon).put("total", total).put("km", "12.000").put("bbm", "2").toString());
    }

    void part(long id, String kode, String nama, String qty, String harga, String diskon) throws Exception {
        android.insertPart(new JSONObject().put("id", id).put("kode", kode).put("nama", nama).put("qty", qty)
                .put("harga", harga).put("diskon", diskon).toString());
    }

    /** A KPB 1 service with an oil part and a discounted service and part, paid as the page pays it. */
    String order(String batch, String nama) throws Exception {
        // The plate is built from the name, e.g. BUDI gives B BUDI XY, so orders for different
        // names create different customers.
        long id = customer(nama, "B " + nama + " XY");
        jasa(id, "KPB 1", "Rp 30.000", "0", "Rp 30.000");
        jasa(id, "SERVIS RINGAN", "Rp 25.000", "Rp 5.000", "Rp 20.000");
        part(id, "08234-2MA", "OLI MPX", "1", "45.000", "0");
        part(id, "06455-KWB", "KAMPAS REM", "2", "25.000", "5.000");
        return pay(batch, id);
    }

    /**
     * Copies the bridge's own summary into the payment fields, renaming vcr_jasa_label to
     * vcr_jasa_lbl and vcr_part_label to vcr_part_lbl, so the payment matches what getSummary
     * computed; the returned string is the receipt number the tests check, e.g. 250001 for the
     * first payment in batch 25.
     */
    String pay(String batch, long id) throws Exception {
        JSONObject s = new JSONObject(android.getSummary(id));
        return android.finishBayar(new JSONObject().put("batch", batch).put("id", id)
                .put("sub_jasa", s.get("sub_jasa")).put("vcr_jasa_lbl", s.get("vcr_jasa_label"))
                .put("vcr_jasa", s.get("vcr_jasa")).put("total_jasa", s.get("total_jasa"))
                .put("sub_part", s.get("sub_part")).put("vcr_part_lbl", s.get("vcr_part_label"))
                .put("vcr_part", s.get("vcr_part")).put("total_part", s.get("total_part"))
                .put("mekanik", "ANDI").put("sa", "SARI").put("cara_bayar", "TUNAI").toString());
    }

    @SuppressWarnings("unchecked")
    <T> T bridge(String name) {
        return (T) web().getJavascriptInterface(name);
    }

    ShadowWebView web() {
        return shadowOf(activity.webView);
    }

    /** Runs the main looper's tasks one at a time until the page is called with the prefix; gives each call seen. */
    List<String> pageCalls(String prefix) throws InterruptedException {
        List<String> calls = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (calls.isEmpty() || !calls.get(calls.size() - 1).startsWith(prefix)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + prefix + " in " + calls);
            if (looper.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            looper.runOneTask();
            String js = web().getLastEvaluatedJavascript();
            if (js != null && (calls.isEmpty() || !js.equals(calls.get(calls.size() - 1)))) calls.add(js);
        }
        return calls;
    }

    /** Doc.ambilFoto with the camera; the camera writes the bytes where it is told and returns OK. */
    Intent takePhoto(String batch, byte[] bytes) throws Exception {
        // 1 selects the camera; PhotoRestoreTest passes 0 for the gallery.
        Doc().ambilFoto(batch, 1);
        // Idling runs any work the bridge posted to the main thread before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the bytes where the camera would: the URI's last segment is the file name
        // fileFotoBaru chose inside getFilesDir.
        Files.write(new File(activity.getFilesDir(), out.getLastPathSegment()).toPath(), bytes);
        // Delivering RESULT_OK runs onActivityResult, which adds the ws_doc row.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        return capture;
    }

    DocInterface Doc() {
        return bridge("Doc");
    }

}

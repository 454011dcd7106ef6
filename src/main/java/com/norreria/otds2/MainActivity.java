/*
 * Hosts the app's single WebView page from the bundled assets and exposes five JavaScript bridges
 * that share one DbHelper, so the page reaches data, reports, printing and documents through
 * native calls. A photo is taken in two steps: openCamera or openGallery records the target batch
 * in fotoBatch and launches another activity, and onActivityResult later stores the image file and
 * a ws_doc row, then tells the page to reload its list. prosesUploadKeServer reads the pending
 * ws_doc rows on a worker thread, posts each file through kirimFoto, and reports the counts back
 * to the page on the UI thread. backupDatabase copies the database files to the public Documents
 * folder.
 */
package com.norreria.otds2;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult copies a picked file only
     * for REQ_GALERI, while any other OK result relies on the camera having already written
     * fotoFile.
     */
    static final int REQ_KAMERA = 1;
    static final int REQ_GALERI = 2;

    /**
     * Public so bridges and tests can reach the page; evaluateJavascript on it has to run on the
     * UI thread, which is why the upload thread posts through runOnUiThread.
     */
    public WebView webView;
    public SwipeRefreshLayout swipeRefresh;
    private DbHelper dbHelper;
    // batch dan file foto yang sedang diambil
    private String fotoBatch;
    /**
     * Set before the camera is launched so onActivityResult knows where the camera wrote; replaced
     * by a fresh file when a gallery result arrives.
     */
    private File fotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        swipeRefresh = findViewById(R.id.swipeRefresh);
        // The WebView is created in code and added to the layout container; MainActivityTest
        // checks that its parent is webViewContainer.
        webView = new WebView(this);
        ((ViewGroup) findViewById(R.id.webViewContainer)).addView(webView);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient());

        // One DbHelper instance is shared by every bridge, so all of them work on the same
        // database; the second argument of each call is the global name the page uses, as in
        // Android.newCustomer.
        dbHelper = new DbHelper(this);
        webView.addJavascriptInterface(new WebAppInterface(this, webView, dbHelper), "Android");
        webView.addJavascriptInterface(new LaporanInterface(this, dbHelper), "Laporan");
        webView.addJavascriptInterface(new PrinterInterface(this, dbHelper), "Printer");
        webView.addJavascriptInterface(new ZPLInterface(this, dbHelper), "ZPL");
        webView.addJavascriptInterface(new DocInterface(this, dbHelper), "Doc");
        webView.loadUrl("file:///android_asset/index.html");

        // tarik ke bawah untuk memuat ulang halaman
        swipeRefresh.setOnRefreshListener(() -> {
            webView.reload();
            // Turning the spinner off right after reload ends it at once, without waiting for the
            // page to finish loading.
            swipeRefresh.setRefreshing(false);
        });

        // Asks for camera, Bluetooth and storage permissions together at startup under request
        // code 100; this class does not override the permission result callback, so nothing here
        // reacts to a refusal.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 100);
    }

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Copies the database and its -wal/-shm into Documents as backup_otds_<batch>.db, the names
     * RestoreActivity lists. A part that is absent now is removed from the backup too.
     */
    public void backupDatabase(String batch) {
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            // The result of mkdirs is ignored; if the folder cannot be made, the copy below throws
            // and the error is only logged.
            dir.mkdirs();
            String db = getDatabasePath(DbHelper.DATABASE_NAME).getPath();
            // The empty suffix is the main file, and -wal and -shm follow, so batch 25 gives
            // backup_otds_25.db, backup_otds_25.db-wal and backup_otds_25.db-shm.
            for (String ext : new String[]{"", "-wal", "-shm"}) {
                File from = new File(db + ext);
                File to = new File(dir, "backup_otds_" + batch + ".db" + ext);
                if (from.exists()) {
                    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    to.delete();
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller never learns that a backup failed.
            Log.e("BACKUP", "Gagal backup", e);
        }
    }

    /**
     * Records the batch first because onActivityResult reads fotoBatch; the file is named before
     * launch and handed to the camera as a content URI under the authority <package>.fileprovider,
     * with write permission granted on the intent.
     */
    public void openCamera(String batch) {
        fotoBatch = batch;
        fotoFile = fileFotoBaru(batch);
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", fotoFile);
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(i, REQ_KAMERA);
    }

    /**
     * Only the batch is recorded here; the destination file is made when the result comes back,
     * because the picked content has to be copied in.
     */
    public void openGallery(String batch) {
        fotoBatch = batch;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, REQ_GALERI);
    }

    /**
     * Names files foto_<batch>_<millis>.jpg inside internal files storage, e.g. batch 25 at millis
     * 123456 gives foto_25_123456.jpg.
     */
    private File fileFotoBaru(String batch) {
        return new File(getFilesDir(), "foto_" + batch + "_" + System.currentTimeMillis() + ".jpg");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results with no pending batch are ignored, so a cancelled capture
        // adds no row.
        if (resultCode != RESULT_OK || fotoBatch == null) return;
        try {
            if (requestCode == REQ_GALERI) {
                // salin gambar pilihan ke folder files aplikasi
                fotoFile = fileFotoBaru(fotoBatch);
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    // The picked stream is copied into the new file; any exception goes to the
                    // catch below, and no row is added.
                    Files.copy(in, fotoFile.toPath());
                }
            }
            // On the camera path this checks that the camera really wrote the file; if it did not,
            // no row is added.
            if (!fotoFile.exists()) return;

            ContentValues cv = new ContentValues();
            cv.put("batch_key", fotoBatch);
            cv.put("nama_file", fotoFile.getName());
            cv.put("path_file", fotoFile.getPath());
            // status_upload 0 marks the photo as pending, which is exactly what
            // prosesUploadKeServer selects.
            cv.put("status_upload", 0);
            dbHelper.getWritableDatabase().insert("ws_doc", null, cv);
            // Tells the page to refresh its photo list; onActivityResult already runs on the UI
            // thread, so no posting is needed.
            webView.evaluateJavascript("loadListFoto()", null);
        } catch (Exception e) {
            Log.e("FOTO", "Gagal simpan foto", e);
        }
    }

    /**
     * Sends each photo of the batch not yet uploaded to api_upload.php, off the UI thread; the ones
     * the server accepts get status_upload 1, then the page hears how many went.
     */
    public void prosesUploadKeServer(String batch) {
        new Thread(() -> {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.rawQuery("SELECT id, path_file FROM ws_doc WHERE batch_key=? AND status_upload=0",
                    new String[]{batch});
            // total counts every pending row and terkirim only the rows the server accepted; an
            // exception or a reply other than OK leaves a row at 0 so a later run retries it, e.g.
            // 3 pending with one refused gives uploadDone(2,3).
            int total = c.getCount(), terkirim = 0;
            while (c.moveToNext()) {
                try {
                    if (kirimFoto(batch, new File(c.getString(1)))) {
                        ContentValues cv = new ContentValues();
                        cv.put("status_upload", 1);
                        // Each row is marked right after its own success, so rows already sent
                        // stay marked even if a later file fails.
                        db.update("ws_doc", cv, "id=?", new String[]{c.getString(0)});
                        terkirim++;
                    }
                } catch (Exception e) {
                    Log.e("UPLOAD", "Gagal upload", e);
                }
            }
            c.close();
            String js = "uploadDone(" + terkirim + "," + total + ")";
            // Posted to the UI thread because this code runs on the worker thread.
            runOnUiThread(() -> webView.evaluateJavascript(js, null));
        }).start();
    }

    /**
     * Builds a multipart/form-data body by hand with two parts, batch_key and file, and returns
     * true only when the reply JSON has status OK; a reply that is not JSON throws to the caller.
     */
    private boolean kirimFoto(String batch, File file) throws Exception {
        // The boundary only has to differ from the body content; the millisecond suffix gives each
        // request a new one.
        String boundary = "otds" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.BASE_URL + "api_upload.php").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"batch_key\"\r\n\r\n" + batch
                    + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            // The whole file is read into memory and written in one call.
            os.write(Files.readAllBytes(file.toPath()));
            os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        }
        // The \A delimiter makes next() return the whole response as one token; an empty body
        // becomes "", which JSONObject rejects with an exception, and an HTTP error status makes
        // getInputStream throw.
        try (Scanner sc = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            String resp = sc.hasNext() ? sc.next() : "";
            return new JSONObject(resp).optString("status").equals("OK");
        } finally {
            // disconnect runs whether parsing succeeds or throws.
            conn.disconnect();
        }
    }
}

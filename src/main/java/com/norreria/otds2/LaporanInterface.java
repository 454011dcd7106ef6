/*
 * Serves report data and the sync and logout actions to the WebView page. Each report getter runs
 * one fixed query on the shared DbHelper and returns the rows as a JSON array string; a column
 * that is NULL leaves its key out, because JSONObject.put with null removes the key. sync runs on
 * a new thread and refuses to start while queue rows are unfinished. It then stamps the
 * transaction rows with one payment batch key, posts the tables as JSON, records upload_time when
 * the server answers OK, and reports back through the page's syncDone and syncError functions.
 * logOut clears local data only once upload_time holds a value.
 */
package com.norreria.otds2;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

//// INTERFACE LAPORAN START HERE
public class LaporanInterface {
    /**
     * sync casts this to Activity and MainActivity to post its results onto the UI thread.
     */
    private Context context;
    private DbHelper dbHelper;
    /**
     * Set only when the context is a MainActivity; logOut and clearAllData go through it.
     */
    private MainActivity activity;

    public LaporanInterface(Context context, DbHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
        if (context instanceof MainActivity) {
            this.activity = (MainActivity) context;
        }
    }

    /* ================= KAS ================= */
    @android.webkit.JavascriptInterface
    public String getKas() {
         // The LEFT JOIN keeps payments that have no header, with nama and nopol left out. A
         // payment matching several header rows appears once for each match. creadate is compared
         // as stored text.
         Cursor c = dbHelper.getReadableDatabase().rawQuery(
                 "SELECT a.creadate,a.kw,a.total,a.cara_bayar,b.nama,b.nopol FROM ws_bayar a LEFT JOIN ws_header b ON a.id_bengkel=b.id_bengkel ORDER BY a.creadate",
                 null
         );
         JSONArray arr = new JSONArray();
         while (c.moveToNext()) {
             try {
                 JSONObject o = new JSONObject();
                 o.put("tgl", c.getString(0));
                 o.put("kw", c.getString(1));
                 // getDouble turns a NULL total into 0.0.
                 o.put("total", c.getDouble(2));
                 o.put("cara", c.getString(3));
                 o.put("nama", c.getString(4));
                 o.put("nopol", c.getString(5));
                 arr.put(o);
             } catch (Exception ignored) {}
         }
         c.close();
         return arr.toString();
     }


    /* ================= JASA ================= */
    @android.webkit.JavascriptInterface
    public String getJasa() {
        Cursor c = dbHelper.getReadableDatabase().rawQuery(
            "SELECT service,harga,diskon,total FROM ws_jasa",
            null
        );
        JSONArray arr = new JSONArray();
        while (c.moveToNext()) {
            try {
                JSONObject o = new JSONObject();
                o.put("service", c.getString(0));
                o.put("harga", c.getDouble(1));
                o.put("diskon", c.getDouble(2));
                o.put("total", c.getDouble(3));
                arr.put(o);
            } catch (Exception ignored) {}
        }
        c.close();
        return arr.toString();
    }

    /* ================= JASA PER MEKANIK ================= */
    @android.webkit.JavascriptInterface
    public String getMekanik() {
        // Each service row is paired with every payment row that has the same id_bengkel, so two
        // matching payments give two copies. A row with no matching payment has no mekanik key.
        Cursor c = dbHelper.getReadableDatabase().rawQuery(
    "SELECT b.mekanik,a.harga,a.diskon,a.total FROM ws_jasa a LEFT JOIN ws_bayar b ON a.id_bengkel=b.id_bengkel",
    null
);        JSONArray arr = new JSONArray();
        while (c.moveToNext()) {
            try {
                JSONObject o = new JSONObject();
                o.put("mekanik", c.getString(0));
                o.put("harga", c.getDouble(1));
                o.put("diskon", c.getDouble(2));
                o.put("total", c.getDouble(3));
                arr.put(o);
            } catch (Exception ignored) {}
        }
        c.close();
        return arr.toString();
    }

    /* ================= PART ================= */
    @android.webkit.JavascriptInterface
    public String getPart() {
        // The total is worked out in SQL. For example, harga 25000, qty 2 and diskon 5000 give
        // 45000.
        Cursor c = dbHelper.getReadableDatabase().rawQuery(
            "SELECT kode_part,nama_part,harga,qty,diskon,((harga*qty) - diskon) as total FROM ws_part",
            null
        );
        JSONArray arr = new JSONArray();
        while (c.moveToNext()) {
            try {
                JSONObject o = new JSONObject();
                o.put("kode_part", c.getString(0));
                o.put("nama_part", c.getString(1));
                o.put("harga", c.getDouble(2));
                o.put("qty", c.getInt(3));
                o.put("diskon", c.getDouble(4));
                o.put("total", c.getDouble(5));
                arr.put(o);
            } catch (Exception ignored) {}
        }
        c.close();
        return arr.toString();
    }

    /* ================= PART PER MEKANIK ================= */
    @android.webkit.JavascriptInterface
    public String getPartMekanik() {
        // The join works like getMekanik: one row for each matching payment, and no mekanik key
        // when there is no match.
        Cursor c = dbHelper.getReadableDatabase().rawQuery(
            "SELECT b.mekanik,a.qty,a.diskon, ((a.harga * a.qty)-a.diskon) as total FROM ws_part a LEFT JOIN ws_bayar b ON a.id_bengkel=b.id_bengkel",
            null
        );

        JSONArray arr = new JSONArray();
        while (c.moveToNext()) {
            try {
                JSONObject o = new JSONObject();
                o.put("mekanik", c.getString(0));
                o.put("qty", c.getInt(1));
                o.put("diskon", c.getDouble(2));
                o.put("total", c.getDouble(3));
                arr.put(o);
            } catch (Exception ignored) {}
        }
        c.close();
        return arr.toString();
    }

    /* ================= SYNC UPLOAD ================= */
    @android.webkit.JavascriptInterface
    public void sync() {
        // The network call cannot run on the main thread, so the whole sync runs on its own
        // thread.
        new Thread(() -> {
            try {
                SQLiteDatabase d = dbHelper.getWritableDatabase();
                // Rows whose finish is NULL or empty count as unfinished. Any such row stops the
                // sync before a single table has changed.
                Cursor cek = d.rawQuery(
                        "SELECT COUNT(*) FROM ws_antrian WHERE finish IS NULL OR finish=''",
                        null
                );

                if (cek.moveToFirst() && cek.getInt(0) > 0) {
                    // The early return skips the later close, so the cursor is closed here as
                    // well.
                    cek.close();
                    ((Activity) context).runOnUiThread(() ->
                            ((MainActivity) context)
                                    .webView.evaluateJavascript(
                                            "syncError('Masih ada antrian yang belum selesai')", null));
                    return;
                }
                cek.close();

                String batch = "";
                // LIMIT 1 without ORDER BY takes whichever payment row SQLite returns first. With
                // no payments, batch stays "" and every row is stamped with an empty key.
                Cursor cb = d.rawQuery("SELECT batch_key FROM ws_bayar LIMIT 1", null);
                if (cb.moveToFirst()) batch = cb.getString(0);
                cb.close();

                Log.d("SYNC","BATCH="+batch);

                // paksa semua data ikut batch DARI WS_BAYAR
                d.execSQL("UPDATE ws_jasa  SET batch_key=?", new Object[]{batch});
                // These UPDATEs have no WHERE clause, so every jasa, part and queue row gets the
                // batch key. Headers are stamped only for bengkel ids that appear in ws_bayar. The
                // stamping comes before the dumps so the payload carries the new key.
                d.execSQL("UPDATE ws_part  SET batch_key=?", new Object[]{batch});
                d.execSQL("UPDATE ws_antrian SET batch_key=?", new Object[]{batch});
                d.execSQL("UPDATE ws_header SET batch_key=?" +
                        " WHERE id_bengkel IN (SELECT DISTINCT id_bengkel FROM ws_bayar)", new Object[]{batch});

                // The payload maps each table name to an array of row objects. Every value is sent
                // as a string, and local ids are left out.
                JSONObject payload = new JSONObject();
                payload.put("ws_bayar", dump(d, "ws_bayar"));
                payload.put("ws_jasa", dump(d, "ws_jasa"));
                payload.put("ws_part", dump(d, "ws_part"));
                payload.put("ws_antrian", dump(d, "ws_antrian"));
                // Only headers of bengkel ids found in ws_bayar are sent.
                payload.put("ws_header", dumpHeader(d));

                // BASE_URL already ends in a slash, so the script name is added directly after it.
                URL url = new URL(AppConfig.BASE_URL + "api_sync.php");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // setDoOutput must be true before getOutputStream can send a request body.
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                os.write(payload.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                // getInputStream throws when the HTTP status is an error, and the catch then
                // reports it as syncError.
                BufferedReader br =
                        new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();

                String resp = sb.toString();
                Log.e("SYNC", "RAW RESPONSE:\n" + resp);

                // A non-JSON reply ends the sync through the catch below, with no local change.
                if (!resp.trim().startsWith("{")) {
                    Log.e("SYNC", "SERVER NOT JSON");
                    throw new Exception("SERVER NOT JSON");
                }

                JSONObject ret = new JSONObject(resp);
                // getString throws if there is no "status" key, which also ends in syncError. The
                // match with "OK" is exact and case-sensitive.
                boolean ok = ret.getString("status").equals("OK");
                String msg = ret.optString("msg", "");

                // Only an OK reply records upload_time. Sync never deletes local rows.
                if (ok) markUploaded();

                // pesan server di-escape sebagai literal string JS
                ((Activity) context).runOnUiThread(() ->
                        ((MainActivity) context)
                                .webView.evaluateJavascript(
                                        "syncDone(" + ok + "," + JSONObject.quote(msg) + ")", null));

                conn.disconnect();
            } catch (Exception e) {
                // When an exception has no message, the page receives "Sync gagal: null".
                Log.e("SYNC", "ERR " + e.getMessage());
                ((Activity) context).runOnUiThread(() ->
                        ((MainActivity) context).webView.evaluateJavascript(
                                "syncError(" + JSONObject.quote("Sync gagal: " + e.getMessage()) + ")", null));
            }
        }).start();
    }

    /* ================= SUPPORT ================= */
    JSONArray dump(SQLiteDatabase d, String table) {
        // The table name is spliced into the SQL as it is, so callers pass literal table names, as
        // sync does. getString returns numbers as text, and a NULL value drops its key.
        Cursor c = d.rawQuery("SELECT * FROM " + table, null);
        JSONArray arr = new JSONArray();

        while (c.moveToNext()) {
            JSONObject o = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++) {
                try {
                    String col = c.getColumnName(i);
                    // Local autoincrement ids are never sent to the server.
                    if (col.equals("id")) continue;
                    o.put(col, c.getString(i));
                } catch (Exception ignored) {}
            }
            arr.put(o);
        }
        c.close();
        return arr;
    }

    JSONArray dumpHeader(SQLiteDatabase d) {
        // The filter is the same one used when stamping headers, so exactly the stamped headers
        // are sent.
        Cursor c = d.rawQuery(
            "SELECT * FROM ws_header WHERE id_bengkel IN (SELECT DISTINCT id_bengkel FROM ws_bayar)",
            null
        );

        JSONArray arr = new JSONArray();

        while (c.moveToNext()) {
            JSONObject o = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++) {
                try {
                    String col = c.getColumnName(i);
                    if (col.equals("id")) continue;
                    o.put(col, c.getString(i));
                } catch (Exception ignored) {}
            }
            arr.put(o);
        }

        c.close();
        return arr;
    }

    /**
     * Records the local time of an accepted sync on every app row.
     */
    void markUploaded() {
        // This runs on the sync thread. The stored format is "YYYY-MM-DD HH:MM:SS" in local time.
        SQLiteDatabase d = dbHelper.getWritableDatabase();
        d.execSQL("UPDATE app SET upload_time = datetime('now', 'localtime')");
    }
    @android.webkit.JavascriptInterface
    public void logOut() {
        // The check and the delete both run on the UI thread, which is the thread that loadUrl
        // needs.
        activity.runOnUiThread(() -> {
            // 1. Cek upload_time di tabel app
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT upload_time FROM app LIMIT 1", null);
            String uploadTime = null;
            if (cursor.moveToFirst()) {
                uploadTime = cursor.getString(0);
            }
            cursor.close();

            // 2. Validasi: Jika upload_time kosong atau null
            if (uploadTime == null || uploadTime.trim().isEmpty()) {
                activity.webView.loadUrl("javascript:Swal.fire('Gagal Logout', 'Lakukan sinkronisasi terlebih dahulu!', 'warning')");
            } else {
                // 3. Hapus Data
                clearAllData();
            }
        });
    }

    /**
     * Runs on the UI thread, called from logOut once a sync time has been recorded.
     */
    private void clearAllData() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All deletes commit together in endTransaction, or none do. ws_header, m_kab and
        // ws_kpb_master are kept. The app row is seeded again, empty, so the next log-in's
        // settings are stored and a later logOut is refused until the next sync.
        db.beginTransaction();
        try {
            // Hapus data per batch (tabel-tabel transaksi)
            db.execSQL("DELETE FROM ws_bayar");
            db.execSQL("DELETE FROM ws_jasa");
            db.execSQL("DELETE FROM ws_part");
            db.execSQL("DELETE FROM ws_antrian");
            db.execSQL("DELETE FROM ws_partpost");
            db.execSQL("DELETE FROM ws_mekanik");
            db.execSQL("DELETE FROM ws_doc");
            db.execSQL("DELETE FROM app");
            db.execSQL("INSERT INTO app (idapp) VALUES (strftime('%s', 'now'))");

            // Once this line has run, endTransaction commits every delete and the re-seed
            // together.
            db.setTransactionSuccessful();

            // 4. Kirim perintah ke Web untuk kembali ke halaman login
            activity.webView.loadUrl("javascript:Swal.fire('Berhasil', 'Data batch telah dibersihkan', 'success').then(() => { location.href='index.html?page=login'; })");
        } catch (Exception e) {
            // The transaction was not marked successful here, so endTransaction rolls back every
            // delete.
            activity.webView.loadUrl("javascript:Swal.fire('Error', 'Gagal membersihkan data lokal', 'error')");
        } finally {
            // Runs on every path, so the transaction is always closed.
            db.endTransaction();
        }
    }
}

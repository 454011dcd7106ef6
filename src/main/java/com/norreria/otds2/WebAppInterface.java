/*
 * Bridges a WebView page to the app's local SQLite store, to Bluetooth printing and to two server
 * syncs. Page script calls the @JavascriptInterface methods, mostly with JSON text, and most read
 * methods return JSON text; dbHelper supplies every database handle. insertJasa adds a service
 * line and opens a queue row for the customer, getSummary totals that customer's service and part
 * lines with their vouchers, and finishBayar stores the totals it is given as a payment with a
 * receipt number, then stamps the queue row as finished. The replace-all methods rebuild their
 * tables inside one transaction each, while syncCustomer and syncWilayah fetch server pages on
 * their own threads and report to the page by evaluating JavaScript through webView.post.
 */
package com.norreria.otds2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebAppInterface {

    /**
     * Used for package info, the printer logo asset and as the source of the MainActivity
     * reference.
     */
    private Context context;
    /**
     * Target of every JavaScript callback (progress, done, internet error). It must only be
     * touched on the UI thread, hence the post calls.
     */
    private WebView webView;
    /**
     * Shared database helper. Each method asks it for a readable or writable handle per call
     * instead of caching one.
     */
    private DbHelper dbHelper;
    BluetoothSocket btSocket = null;
    OutputStream btOut = null;
    /**
     * Stays null unless the context passed in is a MainActivity. syncCustomer, finishBayar and
     * openrestore check for null and skip their activity step in that case.
     */
    private MainActivity activity;

    public WebAppInterface(Context context, WebView webView, DbHelper dbHelper) {
        this.context = context;
        this.webView = webView;
        this.dbHelper=dbHelper;
        // The cast is guarded by instanceof, so any other Context type leaves activity null rather
        // than failing.
        if (context instanceof MainActivity) {
            this.activity = (MainActivity) context;
        }
    }

    /**
     * Replaces the app settings and the mechanic list as one unit. If anything throws, including a
     * bad JSON array or an entry without nama or jabatan, setTransactionSuccessful is never
     * reached and endTransaction rolls back the app update as well. Example: mekanikJson
     * [{"nama":"A","jabatan":"B"}] leaves exactly one ws_mekanik row.
     */
    @JavascriptInterface
    public void updateAppAndMekanik(
            String batch,
            String fd,
            String target,
            String targetVal,
            String pos,
            String alamat,
            String judul,
            String mekanikJson
    ) {
        Log.d("updateAppAndMekanik",batch);
        // The transaction is opened before any write, so the delete and the inserts below are
        // never visible half-done.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {

            // UPDATE APP
            ContentValues cv = new ContentValues();
            cv.put("batch_key", batch);
            cv.put("fd", fd);
            cv.put("target", target);
            cv.put("target_val", targetVal);
            cv.put("pos", pos);
            cv.put("alamat", alamat);
            cv.put("judul", judul);

            // A null where clause updates every row of app. The readers in this class use LIMIT 1,
            // so they rely on app holding a single settings row.
            db.update("app", cv, null, null);

            // RESET MEKANIK
            db.delete("ws_mekanik", null, null);

            // INSERT MEKANIK BARU
            JSONArray arr = new JSONArray(mekanikJson);

            for (int i = 0; i < arr.length(); i++) {

                JSONObject o = arr.getJSONObject(i);

                ContentValues mcv = new ContentValues();
                mcv.put("nama", o.getString("nama"));
                mcv.put("jabatan", o.getString("jabatan"));

                db.insert("ws_mekanik", null, mcv);
            }

            // Reached only when no exception was thrown above. An insert that returns -1 does not
            // throw, so such a row is simply missing from the committed list.
            db.setTransactionSuccessful();

            Log.d("WEBVIEW", "APP & MEKANIK updated");

        } catch (Exception e) {
            Log.e("WEBVIEW", "DB ERROR", e);
        } finally {
            // Commits if the transaction was marked successful and rolls back otherwise. It sits
            // in finally so the transaction is closed even after an exception.
            db.endTransaction();
        }
    }

    /**
     * Same flow as updateAppAndMekanik but changes only the fd column. A failure in the mechanic
     * JSON rolls back the fd change too.
     */
    @JavascriptInterface
    public void updateFDAndMekanik(String fd, String mekanikJson) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {

            // UPDATE APP (fd saja)
            ContentValues cv = new ContentValues();
            cv.put("fd", fd);

            db.update("app", cv, null, null);

            // RESET MEKANIK
            db.delete("ws_mekanik", null, null);

            // INSERT MEKANIK BARU
            JSONArray arr = new JSONArray(mekanikJson);

            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);

                ContentValues mcv = new ContentValues();
                mcv.put("nama", o.getString("nama"));
                mcv.put("jabatan", o.getString("jabatan"));

                db.insert("ws_mekanik", null, mcv);
            }

            db.setTransactionSuccessful();

            Log.d("WEBVIEW", "FD & MEKANIK updated");

        } catch (Exception e) {
            Log.e("WEBVIEW", "DB ERROR", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds one JSON object from three independent sources, each with its own try: the app row,
     * an aggregate over ws_bayar, and the package version. A failure in one source leaves the keys
     * already put by the others, and an empty app table simply omits fd, batch, judul, pos and
     * isupl.
     */
    @JavascriptInterface
    public String getAppInfo() {

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // is_upld is computed in SQL as 1 or 0 from whether upload_time is set. Because it is read
        // with getString, the page receives "1" or "0" as text.
        Cursor c = db.rawQuery(
                "SELECT fd, batch_key, pos, judul, (CASE WHEN upload_time IS NOT NULL THEN 1 ELSE 0 END) as is_upld FROM app LIMIT 1\n",
                null
        );

        JSONObject obj = new JSONObject();

        try {
            if (c.moveToFirst()) {

                obj.put("fd", c.getString(c.getColumnIndexOrThrow("fd")));
                obj.put("batch", c.getString(c.getColumnIndexOrThrow("batch_key")));
                obj.put("judul", c.getString(c.getColumnIndexOrThrow("judul")));
                obj.put("pos", c.getString(c.getColumnIndexOrThrow("pos")));
                obj.put("isupl", c.getString(c.getColumnIndexOrThrow("is_upld")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            c.close();
        }

        // COUNT covers all payments, and SUM adds only cash (TUNAI) totals. Example: a TUNAI
        // payment of 50000 and a non-cash one of 30000 give ue "2" and saldo "50000". With no
        // payments at all, SUM is NULL, and putting a null value removes the saldo key.
        Cursor b = db.rawQuery(
                "SELECT  COUNT(*) AS q, SUM(CASE WHEN cara_bayar='TUNAI' THEN total ELSE 0 END) AS total_tunai FROM ws_bayar;",
                null);
        try {
            if (b.moveToFirst()) {
                obj.put("ue", b.getString(b.getColumnIndexOrThrow("q")));
                obj.put("saldo", b.getString(b.getColumnIndexOrThrow("total_tunai")));
            }
        } catch (Exception e) {
                e.printStackTrace();
        }finally {
            b.close();
        }

        // versionName comes from the installed package. A lookup failure is caught and only omits
        // vapp.
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;

            obj.put("vapp", versionName);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj.toString();
    }

    /**
     * Returns one entry per part with its stock, computed as total posted-in quantity minus total
     * used quantity.
     */
    @JavascriptInterface
    public String getPartList() {

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // ws_part is summed per kode_part inside the subquery before the join, so the outer SUM
        // over ws_partpost is not multiplied by the number of usage rows. IFNULL turns parts never
        // used into qty_out 0. Example: posted rows of 5 and 3 and usage rows of 1 and 1 give
        // qty_in 8, qty_out 2 and stok 6.
        String sql =
                "SELECT " +
                        " p.kode_part, " +
                        " p.nama_part, " +
                        " SUM(p.qty) AS qty_in, " +
                        " p.hrg_jual, " +
                        " IFNULL(o.qty_out, 0) AS qty_out " +
                        "FROM ws_partpost p " +
                        "LEFT JOIN (" +
                        "   SELECT kode_part, SUM(qty) qty_out " +
                        "   FROM ws_part " +
                        "GROUP BY kode_part" +
                        ") o ON p.kode_part = o.kode_part " +
                        "GROUP BY p.kode_part, p.nama_part, p.hrg_jual";

        Cursor c = db.rawQuery(sql, null);

        JSONArray arr = new JSONArray();

        try {

            while (c.moveToNext()) {

                JSONObject o = new JSONObject();

                // SUM results are read as ints. The difference is sent as stok, and het is read
                // from hrg_jual as a double.
                int qtyIn = c.getInt(c.getColumnIndexOrThrow("qty_in"));
                int qtyOut = c.getInt(c.getColumnIndexOrThrow("qty_out"));

                o.put("kode", c.getString(c.getColumnIndexOrThrow("kode_part")));
                o.put("nama", c.getString(c.getColumnIndexOrThrow("nama_part")));
                o.put("het", c.getDouble(c.getColumnIndexOrThrow("hrg_jual")));
                o.put("stok", qtyIn - qtyOut);

                arr.put(o);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }

        return arr.toString();
    }

    @JavascriptInterface
    public void replacePartIn(String json) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The transaction opens before the JSON is parsed. Inside it, the old list is deleted and
        // the new one inserted, so bad JSON or a missing field in any entry keeps the previous
        // list.
        db.beginTransaction();
        try {

            // If the text is not a JSON array, the parse throws here, before the delete runs.
            JSONArray arr = new JSONArray(json);

            // hapus semua part masuk lama
            db.delete("ws_partpost", null, null);

            for (int i = 0; i < arr.length(); i++) {

                JSONObject o = arr.getJSONObject(i);

                ContentValues cv = new ContentValues();

                cv.put("kode_part", o.getString("kode_part"));
                cv.put("nama_part", o.getString("nama_part"));
                cv.put("qty", o.getInt("qty"));
                // The incoming key het is stored in the hrg_jual column. getPartList reads that
                // column back out under the key het.
                cv.put("hrg_jual", o.getInt("het"));

                db.insert("ws_partpost", null, cv);
            }

            db.setTransactionSuccessful();

            Log.d("PART_SYNC", "Part masuk berhasil: " + arr.length());

        } catch (Exception e) {
            Log.e("PART_SYNC", "Gagal sync part", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Lists the service queue with the newest row id first. The LEFT JOIN keeps queue rows with no
     * matching ws_header, and for those the null nama and nopol keys are dropped from the entry.
     */
    @JavascriptInterface
    public String getAntrian() {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        JSONArray arr = new JSONArray();

        // daftar, start and finish hold millisecond timestamps written by insertJasa and
        // finishBayar. They are read as strings and sent unformatted.
        String sql = "SELECT a.id,a.urut,a.id_bengkel,a.master,a.daftar,a.start,a.finish, " +
                "b.nama,b.nopol FROM ws_antrian a " +
                "LEFT JOIN ws_header b ON b.id_bengkel=a.id_bengkel " +
                "ORDER BY a.id DESC";

        Cursor c = null;

        try {
            c = db.rawQuery(sql, null);

            while (c.moveToNext()) {

                JSONObject o = new JSONObject();

                o.put("id", c.getInt(c.getColumnIndexOrThrow("id")));
                o.put("urut", c.getInt(c.getColumnIndexOrThrow("urut")));
                o.put("id_bengkel", c.getString(c.getColumnIndexOrThrow("id_bengkel")));
                o.put("master", c.getString(c.getColumnIndexOrThrow("master")));
                o.put("daftar", c.getString(c.getColumnIndexOrThrow("daftar"))); // ⬅️ tgl masuk
                o.put("start", c.getString(c.getColumnIndexOrThrow("start")));     // ⬅️ mulai service
                o.put("finish", c.getString(c.getColumnIndexOrThrow("finish")));     // ⬅️ selesai service
                o.put("nama", c.getString(c.getColumnIndexOrThrow("nama")));
                o.put("nopol", c.getString(c.getColumnIndexOrThrow("nopol")));

                arr.put(o);
            }

        } catch(SQLiteException e) {
            Log.e("WebAppInterface", "SQLite error", e);

            // When the queue table is missing, it is recreated empty through resetAntrian. This
            // call still returns "[]", so the rebuilt table is seen only on the next call.
            if(e.getMessage() != null && e.getMessage().contains("no such table: ws_antrian")) {
                resetAntrian();
            }

        } catch(Exception e) {
            Log.e("WebAppInterface", "getAntrian error", e);

        } finally {
            // The cursor can still be null here if rawQuery itself threw.
            if(c != null) {
                c.close();
            }
        }

        return arr.toString();
    }

    /**
     * Returns the 50 customers with the highest id_bengkel. Columns are read by position, so the
     * order must match the SELECT list.
     */
    @JavascriptInterface
    public String getCustomerlast() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        org.json.JSONArray arr = new org.json.JSONArray();
        Cursor c = db.rawQuery("SELECT id_bengkel, nama, nopol, type_fact FROM ws_header ORDER BY id_bengkel DESC LIMIT 50", null);
        try {
            while (c.moveToNext()) {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("id_bengkel", c.getInt(0));
                o.put("nama", c.getString(1));
                o.put("nopol", c.getString(2));
                o.put("type_fact", c.getString(3));
                arr.put(o);
            }
        } catch (Exception e) {
            Log.e("getCustomer", "error", e);
        } finally {
            c.close();
        }
        return arr.toString();
    }

    /**
     * Matches the keyword as a substring of either nama or nopol, passed as bound parameters, so
     * quotes in the keyword need no escaping. Example: "ab" becomes "%ab%" for both parameters. A
     * null, empty or all-space keyword falls back to the latest 50 customers. Unlike
     * getCustomerlast, each entry also carries the ws_header row id.
     */
    @JavascriptInterface
    public String getCustomer(String keyword) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        org.json.JSONArray arr = new org.json.JSONArray();
        Cursor c;
        if (keyword != "" && keyword != null && !keyword.trim().isEmpty()) {
            String sql = "SELECT id_bengkel, nama, nopol, type_fact, id FROM ws_header WHERE nama LIKE ? OR nopol LIKE ? ORDER BY id_bengkel DESC LIMIT 50";
            c = db.rawQuery(sql, new String[]{"%" + keyword + "%", "%" + keyword + "%"});
        } else {
            c = db.rawQuery("SELECT id_bengkel, nama, nopol, type_fact, id FROM ws_header ORDER BY id_bengkel DESC LIMIT 50", null);
        }
        try {
            while (c.moveToNext()) {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("id_bengkel", c.getInt(0));
                o.put("nama", c.getString(1));
                o.put("nopol", c.getString(2));
                o.put("type_fact", c.getString(3));
                o.put("id", c.getInt(4));
                arr.put(o);
            }
        } catch (Exception e) {
            Log.e("getCustomer", "error", e);
        } finally {
            c.close();
        }
        return arr.toString();
    }

    /**
     * Merges the vehicle and owner fields from ws_header with km and bbm from a ws_jasa row of the
     * same customer. Either part can be missing: no header row leaves only km and bbm, and no
     * service row leaves those two keys out. Null columns are dropped from the object.
     */
    @JavascriptInterface
    public String getCustomerDetail(long idBengkel) {
        Log.d("getcustid ", String.valueOf(idBengkel));
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        org.json.JSONObject o = new org.json.JSONObject();
        // The long id is turned into a string because rawQuery takes only string bind arguments.
        Cursor c = db.rawQuery("SELECT nama, nopol, type_fact, alamat, desa, kec, kota, hp, warna, thn, nomesin, norangka FROM ws_header WHERE id_bengkel = ? LIMIT 1", new String[]{String.valueOf(idBengkel)});
        try {
            if (c.moveToFirst()) {
                o.put("nama", c.getString(0));
                o.put("nopol", c.getString(1));
                o.put("type_fact", c.getString(2));
                o.put("alamat", c.getString(3));
                o.put("desa", c.getString(4));
                o.put("kec", c.getString(5));
                o.put("kota", c.getString(6));
                o.put("hp", c.getString(7));
                o.put("warna", c.getString(8));
                o.put("thn", c.getString(9));
                o.put("nomesin", c.getString(10));
                o.put("norangka", c.getString(11));
            }
        } catch (Exception e) {
            Log.e("getCustomerDetail", "error", e);
        } finally {
            c.close();
        }

        Cursor k = db.rawQuery("SELECT km, bbm FROM ws_jasa WHERE id_bengkel = ? LIMIT 1", new String[]{String.valueOf(idBengkel)});
        try {
            if (k.moveToFirst()) {
                o.put("km", k.getString(0));
                o.put("bbm", k.getString(1));
            }
        } catch (Exception e) {
            Log.e("getCustomerDetail", "error", e);
        } finally {
            k.close();
        }

        Log.d("detcust", o.toString());
        return o.toString();
    }

    @JavascriptInterface
    public void syncKPB(String json){

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Same replace-all pattern, so bad JSON or a failing entry keeps the previous master.
        // prefix is required, and a missing kpb1–kpb4 or oli becomes 0.
        db.beginTransaction();
        try{

            JSONArray arr = new JSONArray(json);

            db.delete("ws_kpb_master",null,null);

            for(int i=0;i<arr.length();i++){

                JSONObject o = arr.getJSONObject(i);

                ContentValues cv = new ContentValues();

                // getString makes prefix required, while the optInt calls below fill missing or
                // non-numeric values with 0.
                cv.put("prefix", o.getString("prefix"));
                cv.put("kpb1", o.optInt("kpb1",0));
                cv.put("kpb2", o.optInt("kpb2",0));
                cv.put("kpb3", o.optInt("kpb3",0));
                cv.put("kpb4", o.optInt("kpb4",0));
                cv.put("oli", o.optInt("oli",0));

                db.insert("ws_kpb_master",null,cv);

            }

            db.setTransactionSuccessful();

            Log.d("KPB_SYNC","kpb masuk berhasil: "+arr.length());

        }catch(Exception e){

            Log.e("KPB_SYNC","Gagal sync part",e);

        }finally{

            db.endTransaction();

        }

    }

    /**
     * Looks up the per-prefix values stored by syncKPB. An unknown prefix, or any error, returns
     * "{}".
     */
    @JavascriptInterface
    public String getKPB(String prefix) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        JSONObject o = new JSONObject();

        try {

            Cursor c = db.rawQuery(
                    "SELECT kpb1,kpb2,kpb3,kpb4,oli FROM ws_kpb_master WHERE prefix=? LIMIT 1",
                    new String[]{prefix}
            );

            if (c.moveToFirst()) {

                o.put("kpb1", c.getInt(0));
                o.put("kpb2", c.getInt(1));
                o.put("kpb3", c.getInt(2));
                o.put("kpb4", c.getInt(3));
                o.put("oli", c.getInt(4));

            }

            c.close();

        } catch (Exception e) {

            e.printStackTrace();

        }

        return o.toString();
    }

    /**
     * Rebuilds ws_header from the server page by page on a new thread, so the bridge call returns
     * at once. The page learns the outcome only through syncInternetError, updateSyncProgress or
     * syncCustomerDone. When activity is null the network check is skipped and the sync is
     * attempted anyway.
     */
    @JavascriptInterface
    public void syncCustomer() {
        // Cek koneksi internet dulu
        if (activity != null && !activity.isNetworkAvailable()) {
            // evaluateJavascript must run on the UI thread, and this bridge method is not on it,
            // so the call is posted.
            webView.post(() -> {
                webView.evaluateJavascript("syncInternetError()", null);
            });
            return;
        }

        new Thread(() -> {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // The delete runs outside any transaction and before the first request. Once it has
            // run, ws_header holds only the pages stored so far until the sync finishes.
            db.execSQL("DELETE FROM ws_header");

            int totalInserted = 0;
            int totalRows = 0;

            // Each pass requests one page. The loop ends on an API failure, on an empty page or on
            // any exception.
            while (true) {
                HttpURLConnection conn = null;
                try {

                    long lastId = 0;
                    // The largest stored id_bengkel is sent as last_id, so each stored page moves
                    // the next request forward. IFNULL makes the first request after the delete
                    // send last_id=0.
                    Cursor c = db.rawQuery("SELECT IFNULL(MAX(id_bengkel),0) FROM ws_header", null);
                    if (c.moveToFirst()) lastId = c.getLong(0);
                    c.close();

                    Log.d("SYNC_CUST", "Last ID : " + lastId);

                    URL url = new URL(AppConfig.BASE_URL + "api_1.php");
                    conn = (HttpURLConnection) url.openConnection();

                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    String postBody = "aksi=synccustomer&last_id=" + lastId;
                    OutputStream os = conn.getOutputStream();

                    os.write(postBody.getBytes("UTF-8"));
                    os.flush();
                    os.close();

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);

                    br.close();

                    JSONObject json = new JSONObject(sb.toString());

                    // Any hasil other than "ok" stops the sync. No JavaScript callback is made, so
                    // the page gets no completion signal.
                    if (!json.optString("hasil").equals("ok")) {
                        Log.e("SYNC_CUST", "API fail");
                        break;
                    }

                    // total is read from the first page that reports a non-zero value and is kept
                    // for the percentage. If the server never sends it, totalRows stays 0.
                    if (totalRows == 0) {
                        totalRows = json.optInt("total");
                    }

                    JSONArray arr = json.getJSONArray("data");
                    // An empty data array is the only way the sync completes successfully.
                    if (arr.length() == 0) {
                        // Sync selesai
                        webView.post(() -> webView.evaluateJavascript("syncCustomerDone()", null));
                        Log.d("SYNC_CUST", "SYNC DONE");
                        break;
                    }

                    db.beginTransaction();

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        ContentValues v = new ContentValues();

                        // getLong makes id_bengkel required, so an entry without it throws, rolls
                        // back the page and ends the sync. The optString fields fall back to empty
                        // text.
                        v.put("id_bengkel", o.getLong("id_bengkel"));
                        v.put("master", o.optString("master"));
                        v.put("nama", o.optString("nama"));
                        v.put("alamat", o.optString("alamat"));
                        v.put("desa", o.optString("desa"));
                        v.put("kec", o.optString("kec"));
                        v.put("kota", o.optString("kota"));
                        v.put("hp", o.optString("hp"));
                        v.put("nopol", o.optString("nopol"));
                        v.put("type_fact", o.optString("type_fact"));
                        v.put("model", o.optString("model"));
                        v.put("nomesin", o.optString("nomesin"));
                        v.put("norangka", o.optString("norangka"));
                        v.put("thn", o.optString("thn"));
                        v.put("warna", o.optString("warna"));

                        // CONFLICT_REPLACE replaces an existing row that clashes with a unique
                        // constraint instead of failing, so a row the server sends again
                        // overwrites the stored copy.
                        db.insertWithOnConflict("ws_header", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                    }

                    db.setTransactionSuccessful();
                    // Committing per page means earlier pages survive a later failure.
                    db.endTransaction();

                    totalInserted += arr.length();

                    // Done in double arithmetic so the percentage is not truncated to 0 early.
                    // Example: 500 of 1200 gives 41.67, cast to 41. With totalRows 0 the division
                    // gives Infinity, the cast yields Integer.MAX_VALUE, and the cap turns that
                    // into 100, as it does whenever the server's total is smaller than the rows
                    // actually received.
                    int progress = (int) ((totalInserted * 100.0) / totalRows);
                    if (progress > 100) progress = 100;

                    // The lambda needs an effectively final copy, because progress is reassigned
                    // by the cap.
                    final int finalProgress = progress;

                    // Kirim progres (0-100) ke updateSyncProgress di JavaScript
                    webView.post(() -> {
                        webView.evaluateJavascript("updateSyncProgress(" + finalProgress + ")", null);
                    });

                    Log.d("SYNC_CUST", "Inserted " + arr.length() + " Progress " + progress + "%");

                } catch (Exception e) {
                    // Network, JSON and database errors all end the whole sync; nothing is
                    // retried. A page that failed midway is rolled back.
                    Log.e("SYNC_CUST", "Fatal", e);
                    // Ends an open page transaction without marking it successful, so that page is
                    // rolled back. The check avoids calling endTransaction when the failure
                    // happened outside a page.
                    if (db.inTransaction()) db.endTransaction();
                    break;
                } finally {
                    // Runs on every pass, including break paths, so each page's connection is
                    // released.
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Adds a customer locally with the next id_bengkel and returns
     * {"status":"success","new_id_bengkel":N}, or a status of "error" with the exception message
     * when something throws. Most text fields are uppercased, while hp and thn are stored as
     * given. The page's type and nmtype keys map to type_fact and model.
     */
    @JavascriptInterface
    public String newCustomer(String jsonStr) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        JSONObject result = new JSONObject();

        try {
            JSONObject data = new JSONObject(jsonStr);

            // 1. Ambil ID tertinggi + 1
            int newIdBengkel = 1;
            // MAX over an empty table gives one row holding NULL, which the cursor reads as 0, so
            // the first customer gets 1. Example: a current maximum of 157 gives 158.
            Cursor cursor = db.rawQuery("SELECT MAX(id_bengkel) FROM ws_header", null);
            if (cursor.moveToFirst()) {
                newIdBengkel = cursor.getInt(0) + 1;
            }
            cursor.close();

            // 2. Waktu saat ini
            String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

            // 3. Mapping data ke ws_header
            ContentValues v = new ContentValues();
            v.put("id_bengkel", newIdBengkel);
            // Locally created rows get master 0.
            v.put("master", 0);                     // master diset 0 otomatis
            // optString returns "" for a missing key, so toUpperCase never sees null here.
            v.put("nopol", data.optString("nopol").toUpperCase());
            v.put("nama", data.optString("nama").toUpperCase());
            v.put("alamat", data.optString("alamat").toUpperCase());
            v.put("desa", data.optString("desa").toUpperCase());
            v.put("kec", data.optString("kec").toUpperCase());
            v.put("kota", data.optString("kota").toUpperCase());
            v.put("hp", data.optString("hp"));
            v.put("type_fact", data.optString("type").toUpperCase());
            v.put("model", data.optString("nmtype").toUpperCase());
            v.put("nomesin", data.optString("nomesin").toUpperCase());
            v.put("norangka", data.optString("norangka").toUpperCase());
            v.put("thn", data.optString("thn"));
            v.put("warna", data.optString("warna").toUpperCase());

            v.put("creadate", currentDate);

            // 4. Eksekusi Insert
            long id = db.insert("ws_header", null, v);

            if (id != -1) {
                result.put("status", "success");
                result.put("new_id_bengkel", newIdBengkel);
            } else {
                result.put("status", "error");
            }

        } catch (Exception e) {
            try {
                result.put("status", "error");
                result.put("message", e.getMessage());
            } catch (Exception ex) {}
        }

        return result.toString();
    }

    /**
     * Reports whether a vehicle already exists by plate number or engine number and returns the
     * newest matching row by id. Both arguments must be non-null, because replaceAll runs on them
     * before the query.
     */
    @JavascriptInterface
    public String checkExistingCust(String nopol, String nomesin) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        org.json.JSONObject res = new org.json.JSONObject();

        // Bersihkan input dari spasi tambahan
        String cleanNopol = nopol.replaceAll("\\s+", "").toUpperCase();
        String cleanNoMesin = nomesin.replaceAll("\\s+", "").toUpperCase();

        // Cari berdasarkan Nopol ATAU No Mesin
        String sql = "SELECT id_bengkel, nama FROM ws_header " +
                "WHERE (REPLACE(nopol, ' ', '') = ? AND nopol <> '') " +
                "OR (REPLACE(nomesin, ' ', '') = ? AND nomesin <> '') " +
                "ORDER BY id DESC LIMIT 1";

        Cursor c = db.rawQuery(sql, new String[]{cleanNopol, cleanNoMesin});

        try {
            if (c.moveToFirst()) {
                res.put("status", "found");
                res.put("id_bengkel", c.getInt(0));
                res.put("nama", c.getString(1));
            } else {
                res.put("status", "not_found");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        return res.toString();
    }

    /**
     * Feeds a city picker with a substring match on kota. GROUP BY removes duplicates, since m_kab
     * holds one row per village. Each entry uses the name as both id and text.
     */
    @JavascriptInterface
    public String getKota(String query) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        org.json.JSONArray arr = new org.json.JSONArray();
        Cursor c = db.rawQuery("SELECT kota FROM m_kab WHERE kota LIKE ? GROUP BY kota ORDER BY kota", new String[]{"%" + query + "%"});
        if (c.moveToFirst()) {
            do {
                org.json.JSONObject o = new org.json.JSONObject();
                try {
                    o.put("id", c.getString(0));
                    o.put("text", c.getString(0));
                    arr.put(o);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();
        return arr.toString();
    }

    /**
     * Second level of the region cascade: the districts of one city, matched exactly and
     * deduplicated.
     */
    @JavascriptInterface
    public String getKecamatan(String kota) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        org.json.JSONArray arr = new org.json.JSONArray();
        Cursor c = db.rawQuery("SELECT kec FROM m_kab WHERE kota=? GROUP BY kec ORDER BY kec", new String[]{kota});
        if (c.moveToFirst()) {
            do {
                org.json.JSONObject o = new org.json.JSONObject();
                try {
                    o.put("id", c.getString(0));
                    o.put("text", c.getString(0));
                    arr.put(o);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();
        return arr.toString();
    }

    /**
     * Last level: the villages for an exact city and district pair.
     */
    @JavascriptInterface
    public String getDesa(String kota, String kec) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        org.json.JSONArray arr = new org.json.JSONArray();
        Cursor c = db.rawQuery("SELECT desa FROM m_kab WHERE kota=? AND kec=? group by desa ORDER BY desa", new String[]{kota, kec});
        if (c.moveToFirst()) {
            do {
                org.json.JSONObject o = new org.json.JSONObject();
                try {
                    o.put("id", c.getString(0));
                    o.put("text", c.getString(0));
                    arr.put(o);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();
        return arr.toString();
    }

    /**
     * Overwrites a customer's editable fields by id_bengkel, taken from the JSON key id. Every
     * column listed is written, so a key missing from the JSON becomes empty text, and the values
     * are not uppercased as newCustomer does. The read-back query only logs the stored engine and
     * frame numbers.
     */
    @JavascriptInterface
    public void updateCustomer(String json) {
        Log.d("UPDATECUST", json);
        try {
            org.json.JSONObject o = new org.json.JSONObject(json);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("nama", o.optString("nama"));
            cv.put("nopol", o.optString("nopol"));
            cv.put("type_fact", o.optString("type"));
            cv.put("alamat", o.optString("alamat"));
            cv.put("desa", o.optString("desa"));
            cv.put("kec", o.optString("kec"));
            cv.put("kota", o.optString("kota"));
            cv.put("hp", o.optString("hp"));
            cv.put("nomesin", o.optString("nomesin"));
            cv.put("norangka", o.optString("norangka"));
            cv.put("thn", o.optString("thn"));
            cv.put("warna", o.optString("warna"));
            // getString makes id required. Without it the exception is caught and nothing is
            // updated.
            db.update("ws_header", cv, "id_bengkel=?", new String[]{o.getString("id")});
            Cursor x = db.rawQuery("SELECT nomesin,norangka FROM ws_header WHERE id_bengkel=?",
                    new String[]{o.getString("id")});
            if (x.moveToFirst()) {
                Log.d("AFTERUPDATE", x.getString(0) + " | " + x.getString(1));
            }
            x.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists each distinct type_fact with the largest model name seen for it. Example: type X1
     * stored with models A and B gives id "X1" and text "X1 | B". Empty values and the literal
     * texts null and undefined in either case are excluded.
     */
    @JavascriptInterface
    public String getType() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        org.json.JSONArray arr = new org.json.JSONArray();
        Cursor c = db.rawQuery(
                "SELECT type_fact, max(model) as model FROM ws_header " +
                        "WHERE type_fact IS NOT NULL AND type_fact <> '' AND type_fact NOT IN ('null', 'undefined', 'NULL', 'UNDEFINED') " +
                        "GROUP BY type_fact ORDER BY type_fact",
                null);
        if (c.moveToFirst()) {
            do {
                org.json.JSONObject o = new org.json.JSONObject();
                try {
                    o.put("id", c.getString(0));
                    o.put("text", c.getString(0) + " | " + c.getString(1));
                    arr.put(o);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();
        return arr.toString();
    }

    // ================= JASA =================

    @JavascriptInterface
    public String getJasa(long idBengkel) {
        // Returns every service line of one customer, with all values as strings. The row id is
        // what deleteJasa expects.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        JSONArray arr = new JSONArray();

        Cursor c = db.rawQuery(
                "SELECT service, harga, diskon, total, id FROM ws_jasa WHERE id_bengkel=?",
                new String[]{String.valueOf(idBengkel)}
        );

        if (c.moveToFirst()) {
            do {
                JSONObject o = new JSONObject();

                try {
                    o.put("service", c.getString(0));
                    o.put("harga", c.getString(1));
                    o.put("diskon", c.getString(2));
                    o.put("total", c.getString(3));
                    o.put("id", c.getString(4));

                    arr.put(o);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } while (c.moveToNext());
        }

        c.close();

        return arr.toString();
    }

    /**
     * Adds a service line for a customer and, if the customer has no queue row yet, opens one with
     * daftar and start both set to now in milliseconds. An existing queue row is left unchanged.
     * id and service are required, while a missing amount key becomes empty text after
     * cleanNumber.
     */
    @JavascriptInterface
    public void insertJasa(String json) {
        try {
            JSONObject o = new JSONObject(json);

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            String id = o.getString("id");

            ContentValues cv = new ContentValues();

            // The JSON key id holds the customer's id_bengkel, not a service row id.
            cv.put("id_bengkel", id);
            cv.put("service", o.getString("service"));
            cv.put("harga", cleanNumber(o.optString("harga")));
            cv.put("diskon", cleanNumber(o.optString("diskon")));
            cv.put("total", cleanNumber(o.optString("total")));
            cv.put("km", cleanNumber(o.optString("km")));
            cv.put("bbm", cleanNumber(o.optString("bbm")));

            db.insert("ws_jasa", null, cv);

            // ===== CEK DULU APAKAH SUDAH ANTRIAN =====
            Cursor c = db.rawQuery(
                    "SELECT * FROM ws_antrian WHERE id_bengkel=?",
                    new String[]{id}
            );

            // moveToFirst is true when any queue row exists for this customer, which is enough to
            // skip creating one.
            boolean alreadyAntrian = c.moveToFirst();

            // ===== JIKA BELUM ANTRIAN =====
            if (!alreadyAntrian) {

                ContentValues an = new ContentValues();

                an.put("id_bengkel", id);
                an.put("daftar", System.currentTimeMillis());
                an.put("start", System.currentTimeMillis());

                db.insert("ws_antrian", null, an);
            }

            c.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes one service line by its row id. The customer's queue row is not touched.
     */
    @JavascriptInterface
    public void deleteJasa(long id) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete(
                "ws_jasa",
                "id=?",
                new String[]{String.valueOf(id)}
        );
    }

    // ================= PART =================

    @JavascriptInterface
    public String getPart(long idBengkel) {
        // Returns every part line of one customer, with all values as strings. Rows whose JSON
        // building fails are skipped silently.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        JSONArray arr = new JSONArray();

        Cursor c = db.rawQuery(
                "SELECT id, kode_part, nama_part, qty, harga, diskon FROM ws_part WHERE id_bengkel=?",
                new String[]{String.valueOf(idBengkel)}
        );

        if (c.moveToFirst()) {
            do {
                JSONObject o = new JSONObject();

                try {
                    o.put("id", c.getString(0));     // ⬅️ INI YANG KEPAKE UNTUK DELETE
                    o.put("kode", c.getString(1));
                    o.put("nama", c.getString(2));
                    o.put("qty", c.getString(3));
                    o.put("harga", c.getString(4));
                    o.put("diskon", c.getString(5));

                    arr.put(o);

                } catch (Exception e) {}

            } while (c.moveToNext());
        }

        c.close();
        return arr.toString();
    }

    @JavascriptInterface
    public void deletePart(long id) {

        // Removes one part line by row id. getPartList's stock rises again, because it sums
        // ws_part on each call.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete(
                "ws_part",
                "id=?",
                new String[]{String.valueOf(id)}
        );
    }

    /**
     * Reads the 50 parts with the highest stok from view_stok_part, with all values as strings.
     */
    @JavascriptInterface
    public String getStokPart() {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        JSONArray arr = new JSONArray();

        Cursor c = db.rawQuery(
                "SELECT kode_part,nama,hrg_jual,stok FROM view_stok_part ORDER BY stok DESC LIMIT 50",
                null
        );

        if (c.moveToFirst()) {
            do {
                JSONObject o = new JSONObject();
                try {
                    o.put("kode", c.getString(0));
                    o.put("nama", c.getString(1));
                    o.put("hrg_jual", c.getString(2));
                    o.put("stok", c.getString(3));
                    arr.put(o);
                } catch (Exception e) {}
            } while (c.moveToNext());
        }

        c.close();
        return arr.toString();
    }

    /**
     * Adds a part line for a customer. Unlike insertJasa, every field uses getString, so any
     * missing key throws, is caught, and inserts nothing. The queue is not touched.
     */
    @JavascriptInterface
    public void insertPart(String json) {
        try {
            JSONObject o = new JSONObject(json);

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues cv = new ContentValues();

            cv.put("id_bengkel", o.getString("id"));
            cv.put("kode_part", o.getString("kode"));
            cv.put("nama_part", o.getString("nama"));
            // cleanNumber keeps digits only. Example: "Rp 25.000" is stored as "25000".
            cv.put("qty", cleanNumber(o.getString("qty")));
            cv.put("harga", cleanNumber(o.getString("harga")));
            cv.put("diskon", cleanNumber(o.getString("diskon")));

            db.insert("ws_part", null, cv);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ================= FOOTER =================

    @JavascriptInterface
    public String getSummary(long id) {
        // Computes a customer's bill. Service voucher: the total of the first service named KPB,
        // C1 or C2. Part voucher: only when a KPB 1 service exists, the net amount of the first
        // part whose code starts with 0823. Example: services KPB 1 at 20000 and another at 30000,
        // parts 40000x1 (code 0823...) and 10000x2 less 5000, give sub_jasa 50000, total_jasa
        // 30000, sub_part 55000, total_part 15000 and grand_total 45000.
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            JSONObject o = new JSONObject();

            // SUB TOTAL JASA
            Cursor j = db.rawQuery(
                    "SELECT IFNULL(SUM(total),0) FROM ws_jasa WHERE id_bengkel=?",
                    new String[]{String.valueOf(id)}
            );
            long subJasa = 0;
            if (j.moveToFirst()) subJasa = j.getLong(0);
            j.close();

            o.put("sub_jasa", subJasa);

            // VOUCHER JASA (kpb / c1 / c2)
            Cursor vj = db.rawQuery(
                    "SELECT service,total FROM ws_jasa WHERE id_bengkel=? AND (service LIKE 'KPB%' OR service LIKE 'C1%' OR service LIKE 'C2%') LIMIT 1",
                    new String[]{String.valueOf(id)}
            );
            long vJasa = 0;
            String lblJasa = "";
            if (vj.moveToFirst()) {
                lblJasa = vj.getString(0);
                vJasa = vj.getLong(1);
            }
            vj.close();

            o.put("vcr_jasa_label", lblJasa);
            o.put("vcr_jasa", vJasa);
            o.put("total_jasa", subJasa - vJasa);

            // SUB TOTAL PART
            Cursor p = db.rawQuery(
                    "SELECT IFNULL(SUM((harga*qty)-diskon),0) FROM ws_part WHERE id_bengkel=?",
                    new String[]{String.valueOf(id)}
            );
            long subPart = 0;
            if (p.moveToFirst()) subPart = p.getLong(0);
            p.close();

            o.put("sub_part", subPart);

            // VOUCHER PART (khusus KPB1 → oli)
            long vPart = 0;
            String lblPart = "";

            // cek apakah ada KPB 1
            Cursor ck = db.rawQuery(
                    "SELECT 1 FROM ws_jasa WHERE id_bengkel=? AND service LIKE 'KPB 1%' LIMIT 1",
                    new String[]{String.valueOf(id)}
            );

            if (ck.moveToFirst()) {
                // cari oli pertama
                Cursor oli = db.rawQuery(
                        "SELECT (harga*qty)-diskon FROM ws_part WHERE id_bengkel=? AND kode_part LIKE '0823%' LIMIT 1",
                        new String[]{String.valueOf(id)}
                );

                if (oli.moveToFirst()) {
                    lblPart = "KPB 1";
                    vPart = oli.getLong(0);
                }
                oli.close();
            }
            ck.close();

            o.put("vcr_part_label", lblPart);
            o.put("vcr_part", vPart);
            o.put("total_part", subPart - vPart);

            // GRAND TOTAL
            o.put("grand_total",
                    (subPart - vPart) + (subJasa - vJasa)
            );

            Log.d("getSumm",o.toString());

            return o.toString();

        } catch (Exception e) {
            // Any failure returns an empty object, so the page sees no keys at all rather than
            // partial totals.
            return "{}";
        }
    }

    // ================= BAYAR =================

    @JavascriptInterface
    public String getMekanik() {

        // Lists mechanic names in alphabetical order, as replaced by updateAppAndMekanik and
        // updateFDAndMekanik.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        JSONArray arr = new JSONArray();

        Cursor c = db.rawQuery(
                "SELECT nama FROM ws_mekanik ORDER BY nama",
                null
        );

        if (c.moveToFirst()) {
            do {
                JSONObject o = new JSONObject();
                try {
                    o.put("nama", c.getString(0));
                    arr.put(o);
                } catch (Exception e) {}
            } while (c.moveToNext());
        }

        c.close();
        return arr.toString();
    }

    /**
     * Records a payment and returns its receipt number kw as text, or "" when anything fails. The
     * amounts come from the caller, and getSummary names the labels vcr_jasa_label and
     * vcr_part_label, while this method reads them as vcr_jasa_lbl and vcr_part_lbl. The insert,
     * the queue update and the backup are separate steps, not one transaction.
     */
    @JavascriptInterface
    public String finishBayar(String json) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            JSONObject o = new JSONObject(json);

            String batch = o.getString("batch");
            String id = o.getString("id");

            // CEK kw terakhir di batch ini
            Cursor c = db.rawQuery(
                    "SELECT IFNULL(MAX(kw)%10000,0)+1 FROM ws_bayar WHERE batch_key=?",
                    new String[]{batch}
            );
            int run = 1;
            if (c.moveToFirst()) run = c.getInt(0);
            c.close();

            // A non-numeric batch throws here, before anything is written, and "" is returned.
            int batchInt = Integer.parseInt(batch);
            // Example: batch "12" with highest kw 120007 gives run 8 and kw 120008. The first
            // payment in that batch is 120001. The product fits an int only while batch is at most
            // 214748.
            int kw = (batchInt * 10000) + run;

            long now = System.currentTimeMillis();

            ContentValues cv = new ContentValues();

            cv.put("kw", kw);
            cv.put("batch_key", batch);
            cv.put("id_bengkel", id);
            cv.put("master", 0);
            cv.put("tgl", now);

            cv.put("jasa_sttl", o.getLong("sub_jasa"));
            cv.put("jasa_vcr", o.getString("vcr_jasa_lbl"));
            cv.put("jasa_vcr_val", o.getLong("vcr_jasa"));
            cv.put("jasa_ttl", o.getLong("total_jasa"));

            cv.put("part_sttl", o.getLong("sub_part"));
            cv.put("part_vcr", o.getString("vcr_part_lbl"));
            cv.put("part_vcr_val", o.getLong("vcr_part"));
            cv.put("part_ttl", o.getLong("total_part"));

            // The stored total is rebuilt from the two net totals the caller sent. Any grand_total
            // field in the JSON is not read.
            long grand = o.getLong("total_jasa") + o.getLong("total_part");
            cv.put("total", grand);

            cv.put("mekanik", o.getString("mekanik"));
            cv.put("sa", o.getString("sa"));
            cv.put("cara_bayar", o.getString("cara_bayar"));

            cv.put("creadate", now);

            long ins = db.insert("ws_bayar", null, cv);

            // On a failed insert the queue row is not finished and no backup runs.
            if (ins == -1) return "";

            // UPDATE ANTRIAN
            ContentValues u = new ContentValues();
            u.put("finish", now);
            u.put("mekanik", o.getString("mekanik"));

            // Every queue row for this id_bengkel gets the finish time and the mechanic's name.
            // isServiceFinished and getBayar read the finish time back.
            db.update("ws_antrian", u, "id_bengkel=?", new String[]{id});

            if(activity != null){
                // The database backup runs only after a payment has been stored and the queue
                // updated.
                activity.backupDatabase(batch);
            }

            return String.valueOf(kw);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the newest payment of a customer, with the queue's start and finish times formatted
     * for display. No payment yields "{}".
     */
    @JavascriptInterface
    public String getBayar(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        JSONObject o = new JSONObject();

        Cursor c = db.rawQuery("SELECT b.kw,b.jasa_sttl,b.jasa_vcr_val,b.jasa_ttl," +
                "b.part_sttl,b.part_vcr_val,b.part_ttl,b.total,b.mekanik," +
                "b.sa,b.cara_bayar,a.start,a.finish, b.jasa_vcr, b.part_vcr FROM ws_bayar b " +
                "LEFT JOIN ws_antrian a ON a.id_bengkel=b.id_bengkel " +
                "WHERE b.id_bengkel=? ORDER BY b.id DESC LIMIT 1", new String[]{String.valueOf(id)});

        if (c.moveToFirst()) {
            try {
                o.put("kw", c.getString(0));
                o.put("jasa_sttl", c.getLong(1));
                o.put("jasa_vcr_val", c.getLong(2));
                o.put("jasa_ttl", c.getLong(3));
                o.put("part_sttl", c.getLong(4));
                o.put("part_vcr_val", c.getLong(5));
                o.put("part_ttl", c.getLong(6));
                o.put("total", c.getLong(7));
                o.put("mekanik", c.getString(8));
                o.put("sa", c.getString(9));
                o.put("cara_bayar", c.getString(10));
                o.put("start", fmtTime(c.getString(11)));
                o.put("finish", fmtTime(c.getString(12)));
                o.put("jasa_vcr", c.getString(13));
                o.put("part_vcr", c.getString(14));
            } catch (Exception e) {}
        }

        c.close();

        return o.toString();
    }

    /**
     * True only when a queue row exists for the customer and its finish value is non-empty. A
     * customer with no queue row counts as not finished.
     */
    @JavascriptInterface
    public boolean isServiceFinished(long id) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery(
                "SELECT finish FROM ws_antrian WHERE id_bengkel=? LIMIT 1",
                new String[]{String.valueOf(id)}
        );

        boolean done = false;

        if (c.moveToFirst()) {
            String f = c.getString(0);
            if (f != null && !f.equals("")) done = true;
        }

        c.close();
        return done;
    }

    // ===== HELPER =====
    private String cleanNumber(String val) {
        // A null input becomes "0". Any other input keeps only its digits, so a value with no
        // digits becomes empty text.
        if (val == null) return "0";
        return val.replaceAll("[^0-9]", "");
    }

    /**
     * Turns a millisecond timestamp string into "dd/MM/yyyy HH:mm" in the device's default time
     * zone. A null or non-numeric value, such as a queue row that never finished, gives "-".
     */
    private String fmtTime(String ms) {
        try {
            long t = Long.parseLong(ms);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            return sdf.format(new java.util.Date(t));
        } catch (Exception e) {
            return "-";
        }
    }

    // ================= PRINTER =================

    @JavascriptInterface
    public String getBTDevices() {
        // Lists every bonded Bluetooth device with its name and MAC address. Any exception, such
        // as a device with no Bluetooth adapter, leaves the array empty.
        JSONArray arr = new JSONArray();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> paired = adapter.getBondedDevices();

            for (BluetoothDevice d : paired) {
                JSONObject o = new JSONObject();
                o.put("name", d.getName());
                o.put("mac", d.getAddress());
                arr.put(o); // SEMUA DITAMPILKAN TANPA FILTER
            }
        } catch (Exception e) {}

        return arr.toString();
    }

    @JavascriptInterface
    public boolean connectPrinter(String mac, boolean is80) {
        // Delegates to PrinterHelper.connect and returns its result unchanged.
        return PrinterHelper.connect(mac);
    }

    @JavascriptInterface
    public void printTest() {
        // Prints a header built from the pos and alamat of the first app row, then a separator,
        // then a cut. Any failure is only logged, so the page gets no error.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {

            Cursor h = db.rawQuery("SELECT pos,alamat FROM app LIMIT 1", null);
            String pos = "";
            String alamat = "";

            if (h.moveToFirst()) {
                pos = h.getString(0);
                alamat = h.getString(1);
            }
            h.close();

            // CENTER
            PrinterHelper.center();

            // LOGO
            PrinterHelper.printLogoWithText(
                    context,
                    "img/csm.jpg",
                    "AHASS " + pos
            );

            // ENTER 1x
            PrinterHelper.print("\n");

            // HEADER
            PrinterHelper.boldOn();
            PrinterHelper.print("CENTRAL SAKTI MOTOR\n");
            PrinterHelper.boldOff();

            PrinterHelper.small();
            // The address is wrapped at 32 characters per line, in the small font selected just
            // before.
            int wrap = 32;
            PrinterHelper.printWrap(alamat, wrap);

            PrinterHelper.normal();

            // LEFT
            PrinterHelper.left();
            PrinterHelper.print("--------------------------------\n");

            // CUT
            PrinterHelper.cut();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getBaseUrl() {
        // Gives the page the same server base URL that syncCustomer and syncWilayah post to.
        return AppConfig.BASE_URL;
    }

    @JavascriptInterface
    public void setSwipeEnabled(boolean enabled) {
        // Enabling or disabling the refresh view is UI work, so it is posted to the UI thread.
        // This method calls activity directly, so it requires a MainActivity context.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.swipeRefresh != null) {
                    activity.swipeRefresh.setEnabled(enabled);
                }
            }
        });
    }

    /**
     * Same paged flow as syncCustomer, but for the m_kab region table: it clears the table, sends
     * the largest stored id as last_id, stores each page in its own transaction and reports
     * through updateSyncWilayah and syncWilayahDone. There is no network pre-check, so a missing
     * connection ends the loop through the exception path with no callback.
     */
    @JavascriptInterface
    public void syncWilayah() {
        new Thread(new Runnable() {
            public void run() {

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Hapus data lama
                db.execSQL("DELETE FROM m_kab");

                String charset = "UTF-8";
                int totalInserted = 0;
                int totalRows = 0; // Untuk menyimpan total data dari API

                while (true) {
                    HttpURLConnection conn = null;
                    try {
                        // ================= AMBIL LAST ID =================
                        long lastId = 0;
                        Cursor c = db.rawQuery("SELECT IFNULL(MAX(id),0) FROM m_kab", null);
                        if (c.moveToFirst()) {
                            lastId = c.getLong(0);
                        }
                        c.close();

                        Log.d("SYNC_WIL", "Last ID : " + lastId);

                        // ================= REQUEST API =================
                        String apiUrl = AppConfig.BASE_URL + "api_1.php";
                        URL url = new URL(apiUrl);
                        conn = (HttpURLConnection) url.openConnection();

                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(15000);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        String postBody = "aksi=syncwilayah&last_id=" + lastId;

                        OutputStream os = conn.getOutputStream();
                        os.write(postBody.getBytes(charset));
                        os.flush();
                        os.close();

                        // ================= READ RESPONSE =================
                        InputStream inputStream = conn.getInputStream();
                        InputStreamReader reader = new InputStreamReader(inputStream, charset);
                        BufferedReader br = new BufferedReader(reader);

                        StringBuilder sb = new StringBuilder();
                        String line;

                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }

                        br.close();

                        String responseText = sb.toString();

                        // ================= PARSE JSON =================
                        JSONObject json = new JSONObject(responseText);

                        if (!json.optString("hasil").equals("ok")) {
                            Log.e("SYNC_WIL", "API fail");
                            break;
                        }

                        // Ambil total data
                        if (totalRows == 0) {
                            totalRows = json.optInt("total");
                        }

                        JSONArray arr = json.getJSONArray("data");

                        if (arr.length() == 0) {

                            // Sync selesai 100%
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.evaluateJavascript("syncWilayahDone()", null);
                                }
                            });

                            Log.d("SYNC_WIL", "SYNC DONE");
                            break;
                        }

                        db.beginTransaction();

                        for (int i = 0; i < arr.length(); i++) {

                            JSONObject o = arr.getJSONObject(i);
                            ContentValues v = new ContentValues();

                            // The server's idm_kab becomes the local id. That id is also the
                            // cursor for the next request, so it must grow across pages.
                            v.put("id", o.getLong("idm_kab"));
                            v.put("prop", o.optString("prop"));
                            v.put("kota", o.optString("kota"));
                            v.put("kec", o.optString("kec"));
                            v.put("desa", o.optString("desa"));
                            db.insertWithOnConflict("m_kab", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                        }

                        db.setTransactionSuccessful();
                        db.endTransaction();

                        totalInserted += arr.length();

                        // The same percentage rule as syncCustomer: double division, cast to int,
                        // capped at 100. Example: 3000 of 8000 gives 37.
                        int progress = (int) ((totalInserted * 100.0) / totalRows);

                        if (progress > 100) progress = 100;

                        final int finalProgress = progress;

                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.evaluateJavascript(
                                        "updateSyncWilayah(" + finalProgress + ")",
                                        null
                                );
                            }
                        });

                        Log.d("SYNC_WIL", "Inserted " + arr.length() + " Progress " + progress + "%");

                    } catch (Exception e) {
                        Log.e("SYNC_WIL", "Fatal", e);
                        // Rolls back a page that failed midway. Pages committed before it stay.
                        if (db.inTransaction()) db.endTransaction();
                        break;
                    } finally {

                        try {
                            if (conn != null) conn.disconnect();
                        } catch (Exception ignore) {}
                    }
                }

            }
        }).start();
    }

    /**
     * Drops the queue table with all its rows and recreates it empty through
     * DbHelper.createAntrian. getAntrian calls this when the table is missing.
     */
    @JavascriptInterface
    public void resetAntrian() {
        Log.w("resetantrian","1");
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.execSQL("DROP TABLE IF EXISTS ws_antrian");

        DbHelper.createAntrian(db);
    }

    @JavascriptInterface
    public void openrestore(){
        // Without a MainActivity there is no activity to start from, so nothing happens.
        if(activity != null){
            Intent i = new Intent(activity, RestoreActivity.class);
            activity.startActivity(i);
        }
    }
}

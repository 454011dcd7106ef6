/*
 * Connects a WebView page to the photo documents kept for a batch. The page can list the ws_doc
 * rows, fetch a file as a JPEG data URL, delete a file together with its row, and ask the activity
 * to open the camera or gallery or start an upload. Bridge methods run on the WebView's own
 * thread, so the calls into the activity are posted with runOnUiThread. Every file name from the
 * page goes through fileInFilesDir, which accepts it only if it resolves inside the app's files
 * directory.
 */
package com.norreria.otds2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocInterface {
    private DbHelper dbHelper;
    private MainActivity activity;

    public DocInterface(MainActivity activity,DbHelper dbHelper) {
        this.activity = activity;
        this.dbHelper = dbHelper;
    }

    /**
     * Returns a JSON array of {id, nama_file, status} for the batch, or "[]" when there are no
     * rows. If an error occurs partway through the loop, the rows built so far are still returned.
     */
    @android.webkit.JavascriptInterface
    public String getListFoto(String batchKey) {
        JSONArray array = new JSONArray();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM ws_doc WHERE batch_key = ?", new String[]{batchKey});
        try {
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                obj.put("nama_file", cursor.getString(cursor.getColumnIndexOrThrow("nama_file")));
                obj.put("status", cursor.getInt(cursor.getColumnIndexOrThrow("status_upload")));
                array.put(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return array.toString();
    }

    @android.webkit.JavascriptInterface
    public String getBase64Image(String fileName) {
        try {
            File file = fileInFilesDir(fileName);
            // An empty string tells the page that the name points outside the files directory.
            if (file == null) {
                return "";
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            // The MIME prefix is always JPEG, whatever the file holds. NO_WRAP keeps the encoding
            // on one line so it can be used directly as an image source.
            return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            // A missing or unreadable file also returns "", so the page sees the same result as
            // for a rejected name.
            return "";
        }
    }

    @JavascriptInterface
    public void ambilFoto(String batchFromHtml, int mode) {
        // Gunakan runOnUiThread agar eksekusi kamera/galeri berjalan di thread yang benar
        activity.runOnUiThread(() -> {
            // Gunakan batchFromHtml di sini
            Log.d("batch foto",batchFromHtml);
            // Mode 1 opens the camera. Any other value, including 0 or negative numbers, opens the
            // gallery.
            if (mode == 1) {
                activity.openCamera(batchFromHtml);
            } else {
                activity.openGallery(batchFromHtml);
            }
        });
    }
    @JavascriptInterface
    public void deleteFoto(int id, String fileName) {
        // 1. Hapus File Fisik
        File file = fileInFilesDir(fileName);
        if (file != null && file.exists()) {
            // The delete result is not checked, and the database row is removed below even when
            // the file did not exist.
            file.delete();
        }

        // 2. Hapus dari Database
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("ws_doc", "id = ?", new String[]{String.valueOf(id)});
    }

    @JavascriptInterface
    public void startUpload(String batchKey) {
        activity.runOnUiThread(() -> activity.prosesUploadKeServer(batchKey));
    }

    private File fileInFilesDir(String fileName) {
        try {
            // Canonical paths resolve ".." segments and symbolic links before the prefix check.
            File base = activity.getFilesDir().getCanonicalFile();
            File file = new File(base, fileName).getCanonicalFile();
            // Adding the separator stops a sibling folder such as "files2" from matching "files",
            // and it also rejects the base directory itself. For example, "../x.db" resolves to
            // the parent directory and returns null.
            if (file.getPath().startsWith(base.getPath() + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}

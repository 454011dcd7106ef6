/*
 * Drives the Doc bridge's photo flow and the restore screen end to end. Camera and gallery results
 * are fed back through the shadow activity, and the test then checks the ws_doc list, the base64
 * view and deletion, including that names reaching outside the files folder are refused. The
 * restore test makes a real backup by paying an order and adds a customer after it. It then
 * restores an unreadable entry and the real backup in turn, building a new MainActivity to read
 * what the database holds.
 */
package com.norreria.otds2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class PhotoRestoreTest extends AppTest {

    @Test
    public void cameraPhoto() throws Exception {
        Intent capture = takePhoto("25", new byte[]{7, 8, 9});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The authority is the package name plus .fileprovider, as openCamera builds it.
        assertEquals("com.norreria.otds2.fileprovider", out.getAuthority());

        JSONArray list = new JSONArray(Doc().getListFoto("25"));
        assertEquals(1, list.length());
        // A new photo is pending, with status 0.
        assertEquals(0, list.getJSONObject(0).getInt("status"));
        String name = list.getJSONObject(0).getString("nama_file");
        assertTrue(new File(activity.getFilesDir(), name).exists());
        // getBase64Image returns a JPEG data URL of the file's bytes.
        assertEquals("data:image/jpeg;base64," + Base64.encodeToString(new byte[]{7, 8, 9}, Base64.NO_WRAP),
                Doc().getBase64Image(name));

        // a cancelled capture adds nothing
        Doc().ambilFoto("25", 1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(1, new JSONArray(Doc().getListFoto("25")).length());

        // Deleting removes both the file and its row.
        Doc().deleteFoto(list.getJSONObject(0).getInt("id"), name);
        assertFalse(new File(activity.getFilesDir(), name).exists());
        assertEquals("[]", Doc().getListFoto("25"));
    }

    @Test
    public void galleryPhotoAndNamesOutsideFiles() throws Exception {
        // The picked image sits in the cache folder, outside files, so it can later serve as the
        // outside target.
        File picked = new File(activity.getCacheDir(), "x");
        Files.write(picked.toPath(), new byte[]{1, 2});
        Doc().ambilFoto("26", 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The gallery result carries the picked URI, which onActivityResult copies into a new file
        // under files.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        JSONObject foto = new JSONArray(Doc().getListFoto("26")).getJSONObject(0);
        assertArrayEquals(new byte[]{1, 2},
                Files.readAllBytes(new File(activity.getFilesDir(), foto.getString("nama_file")).toPath()));

        // A ../ name points from files into the cache folder; the bridge returns "" and the delete
        // leaves that file in place.
        String outside = "../" + activity.getCacheDir().getName() + "/x";
        assertEquals("", Doc().getBase64Image(outside));
        Doc().deleteFoto(foto.getInt("id"), outside);
        assertTrue(picked.exists());
    }

    @Test
    public void restoresBackup() throws Exception {
        // Backup 25 holds BUDI only; ANI is added after it, so the customer count shows which data
        // is current.
        order("25", "BUDI");
        customer("ANI", "B 2 A");
        android.openrestore();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // a backup that cannot be read leaves the current data as it is
        File unreadable = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "backup_otds_24.db");
        // A directory under a backup name cannot be opened as a database; its timestamp of 1000 ms
        // keeps it older than backup 25, which the list shows first.
        assertTrue(unreadable.mkdir() && unreadable.setLastModified(1000));
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, intent).setup().get();
        ListView lv = restore.findViewById(R.id.lv_backups);
        assertEquals("backup_otds_25.db", lv.getAdapter().getItem(0));
        assertEquals("backup_otds_24.db", lv.getAdapter().getItem(1));
        shadowOf(lv).performItemClick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gagal Restore"));
        // Still two customers, so the failed restore changed nothing.
        assertEquals(2, new JSONArray(reopened().getCustomer("")).length());

        shadowOf(lv).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Data Berhasil Dipulihkan!", ShadowToast.getTextOfLatestToast());

        // After the real restore only BUDI remains, because ANI was added after the backup.
        JSONArray customers = new JSONArray(reopened().getCustomer(""));
        assertEquals(1, customers.length());
        assertEquals("BUDI", customers.getJSONObject(0).getString("nama"));
    }

    /**
     * Builds a new MainActivity so its bridge reads the database through a new DbHelper after the
     * restore.
     */
    WebAppInterface reopened() {
        return (WebAppInterface) shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get().webView)
                .getJavascriptInterface("Android");
    }
}

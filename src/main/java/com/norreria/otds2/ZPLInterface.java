/*
 * Two JavaScript-callable entry points drive a Zebra printer over Bluetooth, each on its own
 * background thread so the web page's call returns at once. resetCPL closes the socket shared
 * through PrinterHelper, then opens a fresh connection and sends device settings followed by a
 * reset. printNotaZPL reads one receipt from SQLite by its number kw and feeds ZPLHelper section
 * by section before calling print. The order of those calls is the order on paper, because each
 * ZPLHelper call places its field at a running vertical cursor and then advances it.
 */
package com.norreria.otds2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JavascriptInterface;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ZPLInterface {
    /**
     * Source of the readable database queried in printNotaZPL.
     */
    private final DbHelper dbHelper;

    /**
     * Needed by ZPLHelper to open the logo from the app's assets.
     */
    private Context context;

    public ZPLInterface(Context mContext, DbHelper dbHelper) {
        this.context = mContext;
        this.dbHelper = dbHelper;
    }

    @JavascriptInterface
    public void resetCPL(String mac) {
        new Thread(() -> {
            try {
                // Both shared fields are nulled after close so the closed stream is not reused;
                // the 500 ms pause comes before the new link is opened.
                if (PrinterHelper.socket != null) {
                    PrinterHelper.socket.close();
                    PrinterHelper.socket = null;
                    PrinterHelper.out = null;
                    Thread.sleep(500);
                }
            } catch (Exception ignored) {
            }

            BluetoothConnection conn = new BluetoothConnection(mac);
            try {
                // Active Bluetooth discovery slows connection setup, so it is cancelled before
                // open().
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                Thread.sleep(300);
                conn.open();
                // Perintah Reset Total untuk CPL
                String cmd = "! U1 setvar \"power.sleep.enable\" \"off\"\r\n" +
                        "! U1 setvar \"power.inactivity_timeout\" \"0\"\r\n" +
                        "! U1 setvar \"bluetooth.power_timeout\" \"0\"\r\n" +
                        "! U1 setvar \"ezpl.media_type\" \"continuous\"\r\n" +
                        "! U1 setvar \"odometer.media_marker_mode\" \"off\"\r\n" +
                        "! U1 do \"device.reset\" \"\"\r\n";
                // Each line is a "! U1" setvar or do command ending in CRLF: sleep and timeouts
                // off, continuous media, marker mode off, then a device reset. The one-second
                // sleep runs before the finally block closes the link.
                conn.write(cmd.getBytes());
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    conn.close();
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    @JavascriptInterface
    public void printNotaZPL(String kw, String mac) {
        // Buka database sebelum thread
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Work runs off the calling thread; any exception is only printed, and the finally block
        // closes the connection in every case.
        new Thread(() -> {
            Connection conn = new BluetoothConnection(mac);
            try {
                // --- KONEKSI: tutup dulu kalau masih terhubung, lalu buka ---
                if (conn.isConnected()) {
                    conn.close();
                    Thread.sleep(500);
                }
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                conn.open();

                // --- PERSIAPAN DATA ---
                ZPLHelper z = new ZPLHelper(mac);

                // AMBIL DATA PERUSAHAAN
                String pos = "";
                String alamat = "";
                // If the app table has no row, pos and alamat stay empty and the header prints
                // with blank values.
                Cursor cH = db.rawQuery("SELECT pos,alamat FROM app LIMIT 1", null);
                if (cH.moveToFirst()) {
                    pos = cH.getString(0);
                    alamat = cH.getString(1);
                }
                cH.close();

                // --- MULAI CETAK LOGO & ALAMAT ---
                // Pastikan file logo ada di assets/img/
                z.addLogoAndText(context, "img/csm2.jpg", "AHASS " + pos, conn);

                // 2. Nama Toko (Besar, Bold, Tengah)
                z.addText("BENGKEL RODA JAYA", 35, true, "C");

                // 3. Alamat (Sedang, Normal, Tengah) - Dinamis dari DB
                z.addText(alamat, 25, false, "C");

                z.addLine();

                // AMBIL DATA TRANSAKSI
                String id_b = "", nama = "", type = "", nopol = "";
                // Every amount defaults to 0 and id_b to empty, so a kw with no ws_bayar row still
                // prints a receipt with zero totals and no item rows.
                long tgl = 0, jasa_sttl = 0, jasa_ttl = 0, part_sttl = 0, part_ttl = 0, total = 0;
                String jasa_vcr = "", part_vcr = "", bayar = "";
                long jasa_vcr_val = 0, part_vcr_val = 0;

                Cursor cB = db.rawQuery("SELECT * FROM ws_bayar WHERE kw=? LIMIT 1", new String[]{kw});
                if (cB.moveToFirst()) {
                    id_b = cB.getString(cB.getColumnIndexOrThrow("id_bengkel"));
                    tgl = cB.getLong(cB.getColumnIndexOrThrow("creadate"));
                    jasa_sttl = cB.getLong(cB.getColumnIndexOrThrow("jasa_sttl"));
                    jasa_ttl = cB.getLong(cB.getColumnIndexOrThrow("jasa_ttl"));
                    jasa_vcr = cB.getString(cB.getColumnIndexOrThrow("jasa_vcr"));
                    jasa_vcr_val = cB.getLong(cB.getColumnIndexOrThrow("jasa_vcr_val"));
                    part_sttl = cB.getLong(cB.getColumnIndexOrThrow("part_sttl"));
                    part_vcr = cB.getString(cB.getColumnIndexOrThrow("part_vcr"));
                    part_ttl = cB.getLong(cB.getColumnIndexOrThrow("part_ttl"));
                    part_vcr_val = cB.getLong(cB.getColumnIndexOrThrow("part_vcr_val"));
                    total = cB.getLong(cB.getColumnIndexOrThrow("total"));
                    bayar = cB.getString(cB.getColumnIndexOrThrow("cara_bayar"));
                }
                cB.close();

                // Header details are looked up by the id_bengkel taken from the payment row; the
                // key-value block prints only when that header row exists.
                Cursor cH2 = db.rawQuery("SELECT nama,type_fact,nopol FROM ws_header WHERE id_bengkel=? LIMIT 1", new String[]{id_b});
                if (cH2.moveToFirst()) {
                    nama = cH2.getString(0);
                    type = cH2.getString(1);
                    nopol = cH2.getString(2);

                    z.addKV("No. Nota", kw);
                    z.addKV("Tanggal", fmtTime(tgl));
                    z.addKV("Nama", nama);
                    z.addKV("Type", type);
                    z.addKV("Nopol", nopol);
                }
                cH2.close();

                z.addLine();

                // --- POPULATE DATA NOTA ---
                // Rincian Jasa
                Cursor cJ = db.rawQuery("SELECT service, 1, total, diskon, harga FROM ws_jasa WHERE id_bengkel=?",
                        new String[]{id_b});
                // A discounted service prints three rows. For example, harga 50000, diskon 5000
                // and total 45000 give "1x name 50.000", "disc: - 5.000" and "subtotal 45.000".
                // The subtotal is the stored total column; it is not recomputed here.
                while (cJ.moveToNext()) {
                    String servName = cJ.getString(0);
                    long hrg = cJ.getLong(4);
                    long dsk = cJ.getLong(3);
                    long ttl = cJ.getLong(2);

                    // Jika ada diskon, tampilkan detail bertingkat
                    if (dsk > 0) {
                        z.addRow("1x " + servName, money(hrg));
                        z.addRow("   disc: -", money(dsk));
                        z.addRow("   subtotal", money(ttl));
                    } else {
                        z.addRow("1x " + servName, money(ttl));
                    }
                }
                cJ.close();

                // Rincian Part
                Cursor cP = db.rawQuery("SELECT nama_part, diskon, qty, (harga*qty)-diskon, harga FROM ws_part WHERE id_bengkel=?",
                        new String[]{id_b});
                // The line amount is computed in SQL as harga*qty minus diskon. For example, harga
                // 20000, qty 2 and diskon 5000 print "2x name 35.000".
                while (cP.moveToNext()) {
                    // Print langsung qty dan nama dengan format 'x'
                    z.addRow(cP.getInt(2) + "x " + cP.getString(0), money(cP.getLong(3)));
                }
                cP.close();

                z.addBoldLine();
                z.addRowBold("Pembayaran", bayar);
                z.addRowBold("Sub Total Jasa", money(jasa_sttl));
                // Voucher rows appear only for a positive voucher value; otherwise the section
                // goes straight from subtotal to total.
                if (jasa_vcr_val > 0) z.addRow("Vcr Jasa " + jasa_vcr, money(jasa_vcr_val));
                z.addRowBold("Total Jasa", money(jasa_ttl));

                z.addRowBold("Sub Total Part", money(part_sttl));
                if (part_vcr_val > 0) z.addRow("Vcr Part " + part_vcr, money(part_vcr_val));
                z.addRowBold("Total Part", money(part_ttl));

                z.addLine();
                // The grand total is printed large and centred, taken directly from the stored
                // total column.
                z.addText("Rp. " + money(total), 50, true, "C");

                z.addLine();

                z.addText("TERIMA KASIH", 30, false, "C");

                // Baris kosong/spasi agar printer otomatis nge-feed kertas
                z.addText(" ", 60, false, "L");

                // print fills in the label length from the cursor, appends the end-of-format
                // command and sends everything through the connection opened above.
                z.print(conn);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    conn.close();
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    private String fmtTime(long t) {
        // The timestamp is treated as epoch milliseconds, as Date(long) expects, and is formatted
        // as, for example, "05/03/2024 14:30" in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        return sdf.format(new Date(t));
    }

    private String money(long n) {
        // German grouping uses dots as thousands separators, so 1250000 becomes "1.250.000",
        // matching local rupiah notation.
        return NumberFormat.getInstance(Locale.GERMANY).format(n);
    }
}

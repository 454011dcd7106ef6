/*
 * Exposes printNota to WebView JavaScript and prints one receipt for a nota number by reading
 * SQLite tables and streaming lines through PrinterHelper. It reads the shop address from app and
 * the payment row from ws_bayar by kw, then uses that row's id_bengkel to fetch the vehicle
 * header, service lines and part lines before printing the totals. Printer formatting persists
 * between PrinterHelper calls, so each section sets alignment, size and bold before its text.
 * Nothing prints unless PrinterHelper has already been given a MAC through connect.
 */
package com.norreria.otds2;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JavascriptInterface;

import java.io.OutputStream;

public class PrinterInterface {
    private Context context;
    private final DbHelper dbHelper;

    BluetoothSocket btSocket = null;
    OutputStream btOut = null;

    public PrinterInterface(Context context, DbHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    /**
     * Page scripts call this through the WebView bridge, which invokes it on a background thread
     * rather than the UI thread.
     */
    @JavascriptInterface
    public void printNota(String kw) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            // === Ambil data utama ===
            Cursor h = db.rawQuery("SELECT pos,alamat FROM app LIMIT 1",null);
            // With no app row, pos and alamat stay empty strings.
            String pos = "", alamat = ""; if(h.moveToFirst()){ pos=h.getString(0); alamat=h.getString(1); } h.close();

            // Sizes are reset first so settings from a previous receipt do not carry over.
            PrinterHelper.resetSize();
            PrinterHelper.center();
            // The pos name is drawn next to the logo inside the bitmap, so it prints as part of
            // the image rather than as printer text.
            PrinterHelper.printLogoWithText(context, "img/csm.jpg", "AHASS "+pos);

            PrinterHelper.print("\n");
            PrinterHelper.boldOn();
            PrinterHelper.print("BENGKEL SENTOSA RAYA\n");
            PrinterHelper.boldOff();
            PrinterHelper.small();
            // The address is wrapped at 32 characters while the small font is active.
            PrinterHelper.printWrap(alamat,32);
            PrinterHelper.left();
            PrinterHelper.print("");

            // === Ambil data header & bayar ===
            Cursor b = db.rawQuery("SELECT * FROM ws_bayar WHERE kw=? LIMIT 1", new String[]{kw});
            String id="", mekanik="", bayar="", jasa_vcr="", part_vcr="";
            long tgl=0, jasa_sttl=0, jasa_ttl=0, jasa_vcr_val=0;
            long part_sttl=0, part_ttl=0, part_vcr_val=0, total=0;

            // With no matching payment row, id stays empty, the later lookups search for an empty
            // id_bengkel, and every amount prints as 0.
            if(b.moveToFirst()){
                id = b.getString(b.getColumnIndexOrThrow("id_bengkel"));
                // creadate is later treated by fmtTime as epoch milliseconds.
                tgl = b.getLong(b.getColumnIndexOrThrow("creadate"));
                jasa_sttl = b.getLong(b.getColumnIndexOrThrow("jasa_sttl"));
                jasa_ttl = b.getLong(b.getColumnIndexOrThrow("jasa_ttl"));
                jasa_vcr = b.getString(b.getColumnIndexOrThrow("jasa_vcr"));
                jasa_vcr_val = b.getLong(b.getColumnIndexOrThrow("jasa_vcr_val"));
                part_sttl = b.getLong(b.getColumnIndexOrThrow("part_sttl"));
                part_vcr = b.getString(b.getColumnIndexOrThrow("part_vcr"));
                part_ttl = b.getLong(b.getColumnIndexOrThrow("part_ttl"));
                part_vcr_val = b.getLong(b.getColumnIndexOrThrow("part_vcr_val"));
                total = b.getLong(b.getColumnIndexOrThrow("total"));
                mekanik = b.getString(b.getColumnIndexOrThrow("mekanik"));
                bayar = b.getString(b.getColumnIndexOrThrow("cara_bayar"));
            }
            b.close();

            // === Ambil data kendaraan ===
            Cursor c2 = db.rawQuery("SELECT nama,type_fact,nopol FROM ws_header WHERE id_bengkel=? LIMIT 1", new String[]{id});
            String nama="", type="", nopol="";
            if(c2.moveToFirst()){ nama=c2.getString(0); type=c2.getString(1); nopol=c2.getString(2); } c2.close();

            // === Header Kendaraan ===
            PrinterHelper.left();
            PrinterHelper.kv("No. Nota", kw);
            // The long is converted to text and parsed back by fmtTime; a missing row gives 0,
            // which prints as the epoch date in the device time zone.
            PrinterHelper.kv("Tanggal", fmtTime(String.valueOf(tgl)));
            PrinterHelper.kv("Nama", nama);
            PrinterHelper.kv("Type", type);
            PrinterHelper.kv("Nopol", nopol);
            PrinterHelper.print("");

            // === DETAIL JASA ===
            PrinterHelper.normal();
            PrinterHelper.small();
            // The query always returns a quantity of 1, and the net amount comes from the stored
            // total column.
            Cursor j = db.rawQuery("SELECT service,1 as qty,total, diskon, harga FROM ws_jasa WHERE id_bengkel=?"
                    ,new String[]{id});
            while(j.moveToNext()){
                String service = j.getString(0);
                int qty = j.getInt(1);
                long ttl = j.getLong(2);
                long disc = j.getLong(3);
                long price = j.getLong(4);

                // Discounted lines take two rows: price 50000 with discount 5000 and total 45000
                // prints "1x name 50.000" and then "disc: -5.000 45.000".
                if(disc>0){
                    PrinterHelper.row(qty+"x "+service, PrinterHelper.money(price));
                    PrinterHelper.row("disc: -"+ PrinterHelper.money(disc), PrinterHelper.money(ttl));
                } else {
                    PrinterHelper.row(qty+"x "+service, PrinterHelper.money(ttl));
                }
            }
            j.close();

            // === DETAIL PART ===
            Cursor k = db.rawQuery("SELECT kode_part, nama_part, diskon, qty, (harga*qty)-diskon as total, harga FROM ws_part WHERE id_bengkel=?", new String[]{id});
            PrinterHelper.normal();
            PrinterHelper.small();
            while(k.moveToNext()){
                String part = k.getString(1);
                int qty = k.getInt(3);
                long ttl = k.getLong(4);
                long disc = k.getLong(2);
                long price = k.getLong(5);

                if(disc>0){
                    // The first row shows the unit price, not the price times the quantity.
                    PrinterHelper.row(qty+"x "+part, PrinterHelper.money(price));
                    PrinterHelper.row("disc: -"+ PrinterHelper.money(disc), PrinterHelper.money(ttl));
                } else {
                    PrinterHelper.row(qty+"x "+part, PrinterHelper.money(ttl));
                }
            }
            k.close();

            // === Total Transaksi ===
            PrinterHelper.print("");
            PrinterHelper.boldOn();
            // Payment method text longer than 12 characters is truncated by row's right column.
            PrinterHelper.row("Pembayaran", bayar);
            PrinterHelper.row("Sub Total Jasa", PrinterHelper.money(jasa_sttl));
            // The voucher code is appended to the label, and the whole label is cut to 30 columns.
            PrinterHelper.row("Voucher Jasa "+jasa_vcr, PrinterHelper.money(jasa_vcr_val));
            PrinterHelper.row("Total Jasa", PrinterHelper.money(jasa_ttl));
            PrinterHelper.row("Sub Total Part", PrinterHelper.money(part_sttl));
            PrinterHelper.row("Voucher Part "+part_vcr, PrinterHelper.money(part_vcr_val));
            PrinterHelper.row("Total Part", PrinterHelper.money(part_ttl));
            PrinterHelper.boldOff();
            PrinterHelper.small();
            PrinterHelper.print("");
            PrinterHelper.normal();
            PrinterHelper.center();
            PrinterHelper.boldOn();
            // The grand total is printed centered and bold with no newline, and the following
            // print("\n") ends that line.
            PrinterHelper.print(""+PrinterHelper.money(total));
            PrinterHelper.boldOff();
            PrinterHelper.print("\n");
            PrinterHelper.small();

            PrinterHelper.print("");
            PrinterHelper.print("");
            // The trailing newlines feed the paper past the printed text before the cut.
            PrinterHelper.print("\n");
            PrinterHelper.print("\n");
            PrinterHelper.cut();

        } catch(Exception e){
            // An exception stops the receipt where it is, leaving whatever was already sent on
            // paper, and is only logged.
            e.printStackTrace();
        }
    }

    /**
     * Parses the text as epoch milliseconds in the default time zone, so 0 in UTC gives
     * "01/01/1970 00:00", and non-numeric input returns "-".
     */
    private String fmtTime(String ms){
        try {
            long t = Long.parseLong(ms);
            java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm");
            return fmt.format(new java.util.Date(t));
        } catch(Exception e){ return "-"; }
    }
}

/*
 * Keeps a single static Bluetooth RFCOMM connection to a receipt printer and writes text,
 * formatting commands and raster images to it. connect opens the socket and remembers the MAC, and
 * ensure reconnects to that MAC whenever no connected socket exists. print and send call ensure
 * before each write and call drop when a write fails, so the next call reconnects. Image helpers
 * load and scale asset bitmaps, turn them into a 1-bit raster with decodeBitmap and send it in one
 * write. Text helpers build fixed-width lines before handing them to print, and since all state is
 * static, every caller shares one connection.
 */
package com.norreria.otds2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class PrinterHelper {

    /**
     * Fixed service UUID passed to createRfcommSocketToServiceRecord in connect.
     */
    static UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * A null socket means no connection, and drop resets it to null so ensure knows to reconnect.
     */
    public static BluetoothSocket socket = null;
    public static OutputStream out = null;
    /**
     * Set before the connect attempt, so it is kept even when that attempt fails and ensure can
     * retry it later.
     */
    public static String lastMac = null;

    public static boolean connect(String mac) {
        try {
            // An already connected socket is reused without comparing mac, so connecting to
            // another printer first needs the old socket dropped.
            if (socket != null && socket.isConnected()) return true;

            lastMac = mac;

            BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice dv = ad.getRemoteDevice(mac);
            socket = dv.createRfcommSocketToServiceRecord(uuid);
            // Discovery is cancelled before connecting because an ongoing scan slows the RFCOMM
            // connection down.
            ad.cancelDiscovery();
            socket.connect();
            out = socket.getOutputStream();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // drop clears a half-opened socket so later ensure calls start a fresh connection.
            drop(); return false;
        }
    }

    /**
     * Makes at most one reconnect attempt per call, and returns false when connect has never been
     * called.
     */
    public static boolean ensure() {
        if (socket != null && socket.isConnected()) return true;
        if (lastMac != null) return connect(lastMac);
        return false;
    }

    public static void print(String txt) {
        try {
            if (!ensure()) return;
            // ISO-8859-1 gives one byte per character, and characters outside that charset are
            // written as the replacement byte '?'.
            out.write(txt.getBytes("ISO-8859-1"));
            out.flush();
        } catch (Exception e) {
            // Any failure drops the connection and the text is not re-sent.
            drop();
        }
    }

    // Socket yang gagal ditutup, agar ensure() menyambung ulang
    static void drop() {
        try { if (socket != null) socket.close(); } catch (Exception ignore) { }
        socket = null; out = null;
    }

    public static void center() { send(new byte[]{0x1B, 0x61, 0x01}); }
    public static void left() { send(new byte[]{0x1B, 0x61, 0x00}); }
    public static void boldOn() { send(new byte[]{0x1B, 0x45, 0x01}); }
    public static void boldOff() { send(new byte[]{0x1B, 0x45, 0x00}); }
    public static void small() { send(new byte[]{0x1B, 0x21, 0x01}); }
    public static void normal() { send(new byte[]{0x1B, 0x21, 0x00}); }
    /**
     * resetSize undoes this by clearing the second size command and then calling normal.
     */
    public static void smallMedium() {
        small();
        send(new byte[]{0x1D, 0x21, 0x01});
    }

    public static void resetSize() { send(new byte[]{0x1D, 0x21, 0x00}); normal(); }
    public static void cut() { send(new byte[]{0x1D, 0x56, 0x41, 0x10}); }

    /**
     * Shared by all command helpers; it writes nothing when no connection can be made.
     */
    public static void send(byte[] b) {
        try { if (!ensure()) return; out.write(b); out.flush(); } catch (Exception e) { drop(); }
    }

    // ✅ 1. Print gambar dari assets
    public static void printAssetImage(Context ctx, String path) {
        try {
            android.content.res.AssetManager am = ctx.getAssets();
            InputStream is = am.open(path);
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();

            // Resize ke lebar 240px, tinggi mengikuti rasio
            int targetWidth = 240;
            // Height keeps the aspect ratio with integer division: a 480x300 image becomes
            // 240x150.
            int newHeight = (bmp.getHeight() * targetWidth) / bmp.getWidth();
            bmp = Bitmap.createScaledBitmap(bmp, targetWidth, newHeight, true);

            // ESC/POS command
            byte[] data = decodeBitmap(bmp);
            send(data);
        } catch (Exception e) {
            // Failures are only logged, so nothing is printed for a missing or unreadable asset.
            e.printStackTrace();
        }
    }

    // ✅ 2. Decode Bitmap -> ESC/POS raster (GS v 0)
    public static byte[] decodeBitmap(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Each row is padded to whole bytes: width 60 gives 8 bytes per row, width 384 gives 48.
        int bytesPerLine = (width + 7) / 8;
        byte[] img = new byte[bytesPerLine * height];
        int p = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x += 8) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int xx = x + bit;
                    if (xx < width) {
                        int pixel = bmp.getPixel(xx, y);
                        // Gray is the plain average of red, green and blue; alpha is ignored, so a
                        // fully transparent pixel with RGB 0 prints black.
                        int gray = ((pixel >> 16) & 0xFF) + ((pixel >> 8) & 0xFF) + (pixel & 0xFF);
                        gray /= 3;
                        // Averages below 128 set the bit, with the leftmost pixel of each group in
                        // the most significant bit; (100,100,100) averages 100 and prints black.
                        if (gray < 128) b |= (1 << (7 - bit)); // hitam
                    }
                }
                img[p++] = (byte) b;
            }
        }

        // Width in bytes and height in rows follow the command, each as low byte then high byte;
        // height 300 becomes 44 then 1.
        byte[] header = new byte[]{
                0x1D, 0x76, 0x30, 0x00,
                (byte) (bytesPerLine % 256), (byte) (bytesPerLine / 256),
                (byte) (height % 256), (byte) (height / 256)
        };

        byte[] out = new byte[header.length + img.length];
        System.arraycopy(header, 0, out, 0, header.length);
        System.arraycopy(img, 0, out, header.length, img.length);
        return out;
    }

    // ✅ 3. Cetak logo + teks sejajar
    public static void printLogoWithText(Context ctx, String img, String txt) {
        try {
            // ✅ Ambil logo dan resize ke lebar 60px
            InputStream is = ctx.getAssets().open(img);
            Bitmap logo = BitmapFactory.decodeStream(is);
            is.close();
            // A 200x100 logo is scaled to 60x30.
            logo = Bitmap.createScaledBitmap(logo, 60, (logo.getHeight() * 60 / logo.getWidth()), true);

            // ✅ Buat bitmap lebar printer (384px) dengan logo + teks
            int width = 384;
            // The canvas spans the full 384-pixel width, so the raster is 48 bytes per row.
            int height = logo.getHeight() + 20; // +20 padding
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);

            // background putih
            canvas.drawColor(0xFFFFFFFF);

            // gambar logo di kiri atas
            canvas.drawBitmap(logo, 0, 0, null);

            // gambar teks di samping logo
            Paint paint = new Paint();
            paint.setColor(0xFF000000); // hitam
            paint.setTextSize(40);
            paint.setFakeBoldText(true);

            // The text starts 70 pixels past the logo's right edge, at x 130 for a 60-pixel logo.
            float textX = logo.getWidth() + 70; // geser teks ke kanan logo
            float textY = 50;                   // baseline teks
            canvas.drawText(txt, textX, textY, paint);

            // kirim ke printer
            byte[] data = decodeBitmap(bmp);
            send(data);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ✅ 4. Teks wrap otomatis
    public static void printWrap(String text, int width) {
        if (text.length() <= width) {
            print(text + "\n");
            return;
        }

        // Cari batas spasi terdekat
        int cut = width;
        // The scan starts at index width itself, so for "ab cd" with width 3 it stops at the space
        // at index 2, printing "ab" and then "cd".
        while (cut > 0 && text.charAt(cut) != ' ') {
            cut--;
        }

        // Kalau ga nemu spasi (kata panjang banget) ya potong paksa
        if (cut == 0) cut = width;

        String line = text.substring(0, cut).trim();
        // trim drops the space at the split, and the recursion continues until the remainder fits
        // in one line.
        String remain = text.substring(cut).trim();

        print(line + "\n");
        if (remain.length() > 0) {
            printWrap(remain, width);
        }
    }

    // ✅ 5. Teks dua kolom (sejajar kanan)
    public static void row(String left, String right) {
        // Left text is cut or padded to 30 columns and right text is right-aligned in 12, filling
        // 42 columns.
        int width = 42;
        int left_len = width-12;
        int right_len = 12;

        if(left.length()>left_len)
            left=left.substring(0, left_len);

        StringBuilder sb = new StringBuilder(left);
        while (sb.length() < left_len) sb.append(" ");


        String rgt = padLeft(right, right_len);
        print(sb.toString() + rgt + "\n");
    }

    private static String padLeft(String s, int n) {
        if (s == null) s = "";
        // Values longer than n keep only their first n characters, so a long right column loses
        // its tail.
        if (s.length() >= n) return s.substring(0, n);
        StringBuilder sb = new StringBuilder();
        while (sb.length() + s.length() < n) sb.append(" ");
        sb.append(s);
        return sb.toString();
    }

    public static void kv(String k, String v) {
        // "No. Nota" fills the 8 columns exactly, while "Tanggal" gets one trailing space.
        String ks = padRight(k, 8);   // width key
        print(ks + " : " + v + "\n");
    }

    private static String padRight(String s, int n) {
        if (s == null) s = "";
        if (s.length() >= n) return s.substring(0, n);
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n) sb.append(" ");
        return sb.toString();
    }

    /**
     * Grouping follows the default locale, and where that separator is a comma, 1250000 becomes
     * "1.250.000".
     */
    public static String money(long x) { return String.format("%,d", x).replace(",", "."); }
}

package com.norreria.otds2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zebra.sdk.comm.Connection;

import java.io.InputStream;

/**
 * Builds one ZPL label in memory; curY is the running vertical position in dots, and every add
 * method writes at curY and then advances it, so call order equals print order.
 */
public class ZPLHelper {
    private StringBuilder zpl;
    private String macAddress;
    private int curY = 30;

    public ZPLHelper(String mac) {
        this.macAddress = mac;
        zpl = new StringBuilder();
        // The label length is unknown until all rows are added, so a placeholder is written here
        // and swapped for the real length in print.
        zpl.append("^XA^POI^MNN^LL[LL_DYNAMICS]");
    }

    // --- METHOD KHUSUS LOGO + TEXT SEJAJAR ---
    public void addLogoAndText(Context context, String assetPath, String text, Connection conn) {
        try {
            InputStream is = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            int imgW = bitmap.getWidth();
            int imgH = bitmap.getHeight();
            int paperWidth = 576;

            // --- LOGIKA CENTERING MANUAL ---
            // 1. Estimasi lebar text (kasar: 25px per karakter untuk font size 45)
            int estimatedTextW = text.length() * 25;
            // 2. Gap antara gambar dan text
            int gap = 15;
            // 3. Total lebar konten (Gambar + Gap + Teks)
            int totalGroupW = imgW + gap + estimatedTextW;
            // 4. Titik Start X agar Grup ini berada di tengah kertas
            int startX = (paperWidth - totalGroupW) / 2;

            // Safety: Kalau masih kepotong (minus), set ke margin kiri aman
            if (startX < 0) startX = 10;

            // Konversi Gambar sekali saja
            String hexData = getZplImageString(bitmap);

            // 5. Gambar Logo
            // Koordinat X mulai dari startX
            zpl.append("^FO" + startX + "," + curY + hexData + "^FS");

            // 6. Text
            // Koordinat X setelah gambar + gap
            int textStartX = startX + imgW + gap;
            // Geser Y text 10 dots ke bawah dari atas gambar
            int textY = curY + 10;

            // Text passes through clean(), so a caret or tilde in it cannot start a ZPL command.
            zpl.append("^FO" + textStartX + "," + textY + "^A0N,45,45" + "^FD" + clean(text) + "^FS");

            // Update Cursor Y: Ambil nilai tertinggi antara Gambar dan Text Blok
            int maxHeight = Math.max(imgH, 55); // 55 adalah estimasi tinggi text + padding
            // Example: a 40-dot-tall logo still advances by max(40, 55) + 5 = 60 dots.
            curY += (maxHeight + 5);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Konversi Bitmap ke Format ZPL ^GFA (Graphic Field Mono)
    private String getZplImageString(Bitmap bitmap) {
        StringBuilder sb = new StringBuilder();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up to whole bytes, so a 100-pixel row takes 13 bytes and the last 4 bits stay
        // zero as padding.
        int bytesPerRow = (width + 7) / 8;
        int totalBytes = bytesPerRow * height;

        // Header ^GFA (Total Bytes, Total Bytes, Bytes Per Row)
        sb.append("^GFA,").append(totalBytes).append(",").append(totalBytes).append(",").append(bytesPerRow).append(",");

        for (int y = 0; y < height; y++) {
            for (int byteX = 0; byteX < bytesPerRow; byteX++) {
                int val = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = byteX * 8 + bit;
                    if (x < width) {
                        int pixel = bitmap.getPixel(x, y);
                        // Hitung intensitas warna (hitam/putih)
                        int r = (pixel >> 16) & 0xFF;
                        int g = (pixel >> 8) & 0xFF;
                        int b = pixel & 0xFF;
                        // Weighted luma, with alpha ignored, so a transparent pixel counts by its
                        // RGB value alone.
                        int brightness = (int) (0.299 * r + 0.587 * g + 0.114 * b);

                        // Ubah gambar jadi 1-bit monochrome (Hitam Putih mutlak)
                        if (brightness < 128) { // Kalau gelap, bit jadi 1 (print)
                            // The leftmost pixel goes in the high bit, matching ^GFA row order.
                            val |= (1 << (7 - bit));
                        }
                    }
                }
                String hex = Integer.toHexString(val & 0xFF).toUpperCase();
                // Each byte must be exactly two hex digits, or every later byte in the field would
                // shift.
                if (hex.length() == 1) sb.append("0");
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    public void addText(String text, int size, boolean isBold, String align) {
        int paperWidth = 576;
        // The field starts at x 0 so the ^FB block spans the whole 576-dot width and alignment is
        // relative to the paper.
        zpl.append("^FO0," + curY + "^A0N," + size + "," + size);
        // ^FB (Field Block) - alignment center atau left
        zpl.append("^FB" + paperWidth + ",1,0," + align + "^FD" + clean(text) + "^FS");
        // Only one line is allowed by ^FB, so the step is size plus 10 even for long text; isBold
        // is not used.
        curY += (size + 10);
    }

    public void addLine() {
        zpl.append("^FO50," + curY + "^GB500,2,2^FS");
        curY += 20;
    }

    public void print(Connection conn) throws Exception {
        // Example: curY of 900 gives ^LL950, a 50-dot bottom margin.
        int finalLength = curY + 50;
        String finalZpl = zpl.toString().replace("[LL_DYNAMICS]", String.valueOf(finalLength));
        finalZpl += "^XZ";
        // The bytes use the platform default charset; clean() keeps most fields to printable
        // ASCII.
        conn.write(finalZpl.getBytes());
        // Gives the printer time to receive the data before the caller closes the connection.
        Thread.sleep(1000);
    }

    public void addRowBold(String kiri, String kanan) {
        int fontSize = 28;

        // Baris Kiri (Tebal)
        zpl.append("^FO50," + curY + "^A0N," + fontSize + "," + fontSize + "^FD" + clean(kiri) + "^FS");

        // Baris Kanan (Tebal + Rata Kanan)
        zpl.append("^FO0," + curY + "^A0N," + fontSize + "," + fontSize + "^FB526,1,0,R^FD" + clean(kanan) + "^FS");

        curY += (fontSize + 7); // Jarak antar baris sedikit lebih renggang buat TOTAL
    }

    public void addRow(String kiri, String kanan) {
        int fontSize = 25; // Font size kecil standard

        // Baris Kiri (Reguler)
        zpl.append("^FO50," + curY + "^A0N," + fontSize + "," + fontSize + "^FD" + clean(kiri) + "^FS");

        // Baris Kanan (Reguler + Rata Kanan)
        zpl.append("^FO0," + curY + "^A0N," + fontSize + "," + fontSize + "^FB526,1,0,R^FD" + clean(kanan) + "^FS");

        curY += (fontSize + 5); // Jarak antar baris rapat
    }

    public void addKV(String k, String v) {
        int size = 25;
        zpl.append("^FO50," + curY + "^A0N," + size + "," + size + "^FD" + clean(k) + " : ^FS");
        // Geser value ke kanan (label rapi)
        zpl.append("^FO180," + curY + "^A0N," + size + "," + size + "^FD" + clean(v) + "^FS");
        curY += (size + 5);
    }

    public void addBoldLine() {
        zpl.append("^FO50," + curY + "^GB500,4,4^FS");
        curY += 20;
    }

    private String clean(String s) {
        if (s == null) return "";
        // Removes ^ and ~ so data cannot start ZPL commands, then removes everything outside
        // printable ASCII.
        return s.replaceAll("[\\^\\~]", "").replaceAll("[^\\x20-\\x7E]", "");
    }
}

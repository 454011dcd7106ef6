package com.norreria.otds2;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONArray;
import org.junit.Test;

public class PrinterTest extends AppTest {
    static final String CUT = "\u001dVA\u0010";

    @Test
    public void listsAndConnectsBondedPrinter() throws Exception {
        bondPrinter();
        JSONArray devices = new JSONArray(android.getBTDevices());
        assertEquals("RPP02N", devices.getJSONObject(0).getString("name"));
        assertEquals(MAC, devices.getJSONObject(0).getString("mac"));
        assertTrue(android.connectPrinter(MAC, false));
    }

    @Test
    public void printTest() throws Exception {
        bondPrinter();
        android.updateAppAndMekanik("25", "FD1", "1", "1", "JAYA",
                "JL. RAYA JAKARTA BOGOR KM 46 CIBINONG KABUPATEN BOGOR", "OTDS", "[]");
        android.connectPrinter(MAC, false);
        android.printTest();
        String out = printed(CUT);
        assertTrue(out.startsWith("\u001ba\u0001"));
        assertTrue(out.contains("\u001bE\u0001CENTRAL SAKTI MOTOR\n\u001bE\u0000"));
        assertTrue(out.contains("\u001b!\u0001JL. RAYA JAKARTA BOGOR KM 46\nCIBINONG KABUPATEN BOGOR\n"));
        assertTrue(out.endsWith("--------------------------------\n" + CUT));
    }

    @Test
    public void printsReceipt() throws Exception {
        bondPrinter();
        android.updateAppAndMekanik("25", "FD1", "1", "1", "JAYA", "JL. MERDEKA 1", "OTDS", "[]");
        String kw = order("25", "BUDI");
        android.connectPrinter(MAC, false);
        ((PrinterInterface) bridge("Printer")).printNota(kw);
        String out = printed(CUT);
        assertTrue(out.contains("No. Nota : 250001\n"));
        assertTrue(out.contains("Nama     : BUDI\n"));
        assertTrue(out.contains("1x KPB 1                            30.000\n"));
        assertTrue(out.contains("1x SERVIS RINGAN                    25.000\n"
                + "disc: -5.000                        20.000\n"));
        assertTrue(out.contains("2x KAMPAS REM                       25.000\n"
                + "disc: -5.000                        45.000\n"));
        assertTrue(out.contains("Voucher Part KPB 1                  45.000\n"));
        assertTrue(out.contains("65.000"));
        assertTrue(out.endsWith(CUT));
    }

    @Test
    public void unknownReceiptPrintsZeros() throws Exception {
        bondPrinter();
        android.updateAppAndMekanik("25", "FD1", "1", "1", "JAYA", "JL. MERDEKA 1", "OTDS", "[]");
        android.connectPrinter(MAC, false);
        ((PrinterInterface) bridge("Printer")).printNota("999");
        String out = printed(CUT);
        assertTrue(out.contains("No. Nota : 999\n"));
        assertTrue(out.contains("Total Part                               0\n"));
    }

    @Test
    public void bitmapToMonoPacksRows() {
        Bitmap bmp = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(9, 0, Color.DKGRAY);
        bmp.setPixel(8, 1, Color.LTGRAY);
        assertArrayEquals(new byte[]{(byte) 0x80, 0x40, 0, 0}, ESCUtil.bitmapToMono(bmp));
    }
}

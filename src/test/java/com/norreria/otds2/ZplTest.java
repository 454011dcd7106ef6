package com.norreria.otds2;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;

import java.util.UUID;

public class ZplTest extends AppTest {

    @Test
    public void printsOneLabel() throws Exception {
        bondPrinter();
        android.updateAppAndMekanik("25", "FD1", "1", "1", "JAYA", "JL. MERDEKA 1", "OTDS", "[]");
        long id = customer("BUDI", "B 1 A");
        jasa(id, "KPB 1", "30.000", "0", "30.000");
        jasa(id, "SERVIS", "25.000", "5.000", "20.000");
        part(id, "P1", "BAN ^XZ~JR", "1", "15.000", "0");
        String kw = pay("25", id);
        ((ZPLInterface) bridge("ZPL")).printNotaZPL(kw, MAC);

        String label = printed("^XZ");
        assertTrue(label, label.matches("\\^XA\\^POI\\^MNN\\^LL\\d+\\^FO.*\\^XZ"));
        assertEquals(label.indexOf("^XZ"), label.length() - 3);
        assertTrue(label.contains("^GFA,"));
        assertTrue(label.contains("^FDAHASS JAYA^FS"));
        assertTrue(label.contains("^FDNo. Nota : ^FS^FO180,") && label.contains("^FD" + kw + "^FS"));
        assertTrue(label.contains("^FDBUDI^FS"));
        assertTrue(label.contains("^FD1x KPB 1^FS"));
        assertTrue(label.contains("^FD   disc: -^FS"));
        assertTrue(label.contains("^FD1x BAN XZJR^FS"));
        assertTrue(label.contains("^FDVcr Jasa KPB 1^FS"));
        assertFalse(label.contains("Vcr Part"));
        assertTrue(label.contains("^FDRp. 35.000^FS"));
    }

    @Test
    public void resetsPrinter() throws Exception {
        BluetoothSocket socket = bondPrinter().createRfcommSocketToServiceRecord(UUID.randomUUID());
        ((ZPLInterface) bridge("ZPL")).resetCPL(MAC);
        String sent = printed("device.reset");
        assertTrue(sent.startsWith("! U1 setvar \"power.sleep.enable\" \"off\"\r\n"));
        assertTrue(sent.endsWith("! U1 do \"device.reset\" \"\"\r\n"));
        long end = System.currentTimeMillis() + 5000;
        while (socket.isConnected() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertFalse(socket.isConnected());
    }
}

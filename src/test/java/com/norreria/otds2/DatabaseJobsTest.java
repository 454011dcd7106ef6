/*
 * Checks the Android and Laporan bridges against the real database: settings and the mechanic
 * list, received parts and stock, the KPB table, customer search and editing, the region pickers,
 * the service queue, payment with receipt numbering and backup, and the cash and sales reports.
 * Each test builds its data through the AppTest helpers from the same strings the page would send,
 * then asserts the JSON the page would get back. Several tests also pass bad JSON or incomplete
 * rows and check that the stored data does not change.
 */
package com.norreria.otds2;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

public class DatabaseJobsTest extends AppTest {
    /**
     * One MEKANIK and one SA entry; getMekanik is expected to list both by name.
     */
    static final String MEKANIK = "[{\"nama\":\"RUDI\",\"jabatan\":\"MEKANIK\"},{\"nama\":\"ANDI\",\"jabatan\":\"SA\"}]";

    @Test
    public void settingsAndMechanics() throws Exception {
        // The getAppInfo values expected below show that the first argument is stored as batch,
        // the second as fd and the fifth as pos.
        android.updateAppAndMekanik("25", "FD1", "10", "500000", "JAYA", "JL. MERDEKA 1", "OTDS", MEKANIK);
        JSONObject info = new JSONObject(android.getAppInfo());
        assertEquals("FD1", info.getString("fd"));
        assertEquals("25", info.getString("batch"));
        assertEquals("JAYA", info.getString("pos"));
        assertEquals("0", info.getString("isupl"));
        assertEquals("1.8", info.getString("vapp"));
        assertEquals("0", info.getString("ue"));
        // Names come back sorted and without jabatan: ANDI before RUDI.
        assertEquals("[{\"nama\":\"ANDI\"},{\"nama\":\"RUDI\"}]", android.getMekanik());

        android.updateFDAndMekanik("FD2", "[{\"nama\":\"BAYU\",\"jabatan\":\"MEKANIK\"},{\"nama\":\"ADI\",\"jabatan\":\"SA\"}]");
        assertEquals("FD2", new JSONObject(android.getAppInfo()).getString("fd"));
        assertEquals("[{\"nama\":\"ADI\"},{\"nama\":\"BAYU\"}]", android.getMekanik());

        // a mechanic without jabatan, or bad JSON, keeps the old settings and list
        android.updateAppAndMekanik("26", "FD3", "1", "1", "X", "X", "X", "[{\"nama\":\"Z\"}]");
        android.updateFDAndMekanik("FD4", "not json");
        info = new JSONObject(android.getAppInfo());
        assertEquals("FD2", info.getString("fd"));
        assertEquals("25", info.getString("batch"));
        assertEquals("[{\"nama\":\"ADI\"},{\"nama\":\"BAYU\"}]", android.getMekanik());

        // One order brings its grand total of 65000 (traced in invoiceAndPayment) into saldo and
        // sets ue to 1.
        order("25", "BUDI");
        info = new JSONObject(android.getAppInfo());
        assertEquals("1", info.getString("ue"));
        assertEquals("65000", info.getString("saldo"));
    }

    @Test
    public void partsReceivedAndStock() throws Exception {
        android.replacePartIn("[{\"kode_part\":\"P1\",\"nama_part\":\"BUSI\",\"qty\":10,\"het\":15000},"
                + "{\"kode_part\":\"P2\",\"nama_part\":\"RANTAI\",\"qty\":2,\"het\":90000}]");
        long id = customer("BUDI", "B 1 A");
        // Using 3 of the 10 received P1 in a service order leaves stok 10 - 3 = 7 in both
        // getPartList and getStokPart.
        part(id, "P1", "BUSI", "3", "15.000", "0");

        JSONArray list = new JSONArray(android.getPartList());
        assertEquals(2, list.length());
        assertEquals(7, list.getJSONObject(0).getInt("stok"));
        assertEquals(15000, list.getJSONObject(0).getInt("het"));
        JSONArray stok = new JSONArray(android.getStokPart());
        assertEquals("P1", stok.getJSONObject(0).getString("kode"));
        assertEquals("7", stok.getJSONObject(0).getString("stok"));
        // getStokPart returns strings and calls the price hrg_jual, while getPartList returns
        // numbers under het.
        assertEquals("15000", stok.getJSONObject(0).getString("hrg_jual"));

        // Bad JSON and a row without qty and het are both refused, so the list stays as it was.
        android.replacePartIn("not json");
        android.replacePartIn("[{\"kode_part\":\"P3\"}]");
        assertEquals(list.toString(), android.getPartList());
    }

    @Test
    public void kpbMaster() throws Exception {
        // JM lacks kpb3 and kpb4, which getKPB fills with 0; JB has only kpb1.
        android.syncKPB("[{\"prefix\":\"JM\",\"kpb1\":30000,\"oli\":45000,\"kpb2\":35000},{\"prefix\":\"JB\",\"kpb1\":25000}]");
        assertEquals("{\"kpb1\":30000,\"kpb2\":35000,\"kpb3\":0,\"kpb4\":0,\"oli\":45000}", android.getKPB("JM"));
        // An unknown prefix gives an empty object.
        assertEquals("{}", android.getKPB("XX"));
        // Bad JSON leaves the earlier table in place, so JB still has 25000.
        android.syncKPB("not json");
        assertEquals(25000, new JSONObject(android.getKPB("JB")).optInt("kpb1"));
    }

    @Test
    public void customers() throws Exception {
        // Ids start at 1, and names and plates are stored upper-cased.
        assertEquals(1, customer("budi santoso", "b 1234 xy"));
        long id = new JSONObject(android.newCustomer("{\"nama\":\"ani\",\"nopol\":\"d 9 z\",\"nomesin\":\"jf11\","
                + "\"type\":\"hnd\",\"nmtype\":\"vario\",\"hp\":\"0812\"}")).getLong("new_id_bengkel");
        assertEquals(2, id);

        // Matching ignores case and spaces: " b1234XY " finds the plate stored as B 1234 XY, and
        // "JF 11" finds the engine number given as jf11.
        JSONObject found = new JSONObject(android.checkExistingCust(" b1234XY ", ""));
        assertEquals("found", found.getString("status"));
        assertEquals("BUDI SANTOSO", found.getString("nama"));
        assertEquals(2, new JSONObject(android.checkExistingCust("", "JF 11")).getInt("id_bengkel"));
        assertEquals("not_found", new JSONObject(android.checkExistingCust("B 9999", "")).getString("status"));

        // "santo" matches inside BUDI SANTOSO; a blank query lists both customers.
        assertEquals(1, new JSONArray(android.getCustomer("santo")).length());
        assertEquals(2, new JSONArray(android.getCustomer(" ")).length());
        // getCustomerlast puts the newest customer, ANI, first.
        assertEquals("ANI", new JSONArray(android.getCustomerlast()).getJSONObject(0).getString("nama"));

        jasa(id, "SERVIS", "10.000", "0", "10.000");
        JSONObject d = new JSONObject(android.getCustomerDetail(id));
        assertEquals("D 9 Z", d.getString("nopol"));
        // The km given as 12.000 by the jasa helper comes back without the dot.
        assertEquals("12000", d.getString("km"));
        assertEquals("2", d.getString("bbm"));

        android.updateCustomer("{\"id\":\"2\",\"nama\":\"ANI W\",\"nopol\":\"D 9 Z\",\"type\":\"HND\",\"nomesin\":\"JF12\"}");
        d = new JSONObject(android.getCustomerDetail(2));
        assertEquals("ANI W", d.getString("nama"));
        assertEquals("JF12", d.getString("nomesin"));
        // One entry for HND, labelled with the model name VARIO given to ANI.
        assertEquals("[{\"id\":\"HND\",\"text\":\"HND | VARIO\"}]", android.getType());
    }

    @Test
    public void regionPickers() throws Exception {
        // A second DbHelper writes straight into m_kab in the same database file the bridges read.
        SQLiteDatabase db = new DbHelper(activity).getWritableDatabase();
        String[][] rows = {{"BOGOR", "CIBINONG", "PAKANSARI"}, {"BOGOR", "CIBINONG", "TENGAH"},
                {"BOGOR", "CITEUREUP", "PUSPANEGARA"}, {"BEKASI", "TAMBUN", "MEKARSARI"}};
        for (String[] r : rows) {
            ContentValues v = new ContentValues();
            v.put("prop", "JABAR");
            v.put("kota", r[0]);
            v.put("kec", r[1]);
            v.put("desa", r[2]);
            db.insert("m_kab", null, v);
        }
        // getKota matches a substring and lists distinct cities sorted: B matches both, gor only
        // BOGOR.
        assertEquals("[{\"id\":\"BEKASI\",\"text\":\"BEKASI\"},{\"id\":\"BOGOR\",\"text\":\"BOGOR\"}]", android.getKota("B"));
        assertEquals(1, new JSONArray(android.getKota("gor")).length());
        // BOGOR has two districts, CIBINONG and CITEUREUP, and CIBINONG has two villages,
        // PAKANSARI first.
        assertEquals(2, new JSONArray(android.getKecamatan("BOGOR")).length());
        JSONArray desa = new JSONArray(android.getDesa("BOGOR", "CIBINONG"));
        assertEquals(2, desa.length());
        assertEquals("PAKANSARI", desa.getJSONObject(0).getString("id"));
    }

    @Test
    public void serviceOrderAndQueue() throws Exception {
        long id = customer("BUDI", "B 1 A");
        assertFalse(android.isServiceFinished(id));
        jasa(id, "SERVIS", "Rp 15.000", "0", "Rp 15.000");
        jasa(id, "GANTI BAN", "Rp 10.000", "0", "Rp 10.000");
        JSONArray jasa = new JSONArray(android.getJasa(id));
        // The total Rp 15.000 is stored as the number 15000.
        assertEquals("15000", jasa.getJSONObject(0).getString("total"));
        JSONArray antrian = new JSONArray(android.getAntrian());
        // The queue has one row per customer rather than per service line, and no finish key
        // before payment.
        assertEquals(1, antrian.length());
        assertEquals("BUDI", antrian.getJSONObject(0).getString("nama"));
        assertFalse(antrian.getJSONObject(0).has("finish"));

        part(id, "P1", "BUSI", "2", "15.000", "1.000");
        // A part without qty is refused, so only BUSI is stored, its discount 1.000 saved as 1000.
        android.insertPart("{\"id\":" + id + ",\"kode\":\"P2\",\"nama\":\"RANTAI\",\"harga\":\"1\",\"diskon\":\"0\"}");
        JSONArray parts = new JSONArray(android.getPart(id));
        assertEquals(1, parts.length());
        assertEquals("1000", parts.getJSONObject(0).getString("diskon"));

        android.deleteJasa(jasa.getJSONObject(1).getLong("id"));
        android.deletePart(parts.getJSONObject(0).getLong("id"));
        assertEquals(1, new JSONArray(android.getJasa(id)).length());
        assertEquals("[]", android.getPart(id));

        // Paying marks the service finished and adds finish to the queue row; resetAntrian then
        // empties the queue.
        pay("7", id);
        assertTrue(android.isServiceFinished(id));
        assertTrue(new JSONArray(android.getAntrian()).getJSONObject(0).has("finish"));
        android.resetAntrian();
        assertEquals("[]", android.getAntrian());
    }

    @Test
    public void invoiceAndPayment() throws Exception {
        long id = customer("BUDI", "B 1 A");
        jasa(id, "KPB 1", "Rp 30.000", "0", "Rp 30.000");
        jasa(id, "SERVIS", "Rp 25.000", "Rp 5.000", "Rp 20.000");
        part(id, "08234-2MA", "OLI", "1", "45.000", "0");
        part(id, "P1", "BUSI", "2", "25.000", "5.000");
        JSONObject s = new JSONObject(android.getSummary(id));
        // sub_jasa adds the line totals 30000 + 20000 = 50000; the KPB 1 line becomes the service
        // voucher, leaving total_jasa 50000 - 30000 = 20000.
        assertEquals(50000, s.getLong("sub_jasa"));
        assertEquals("KPB 1", s.getString("vcr_jasa_label"));
        assertEquals(20000, s.getLong("total_jasa"));
        // sub_part is 1 × 45000 for the oil plus 2 × 25000 - 5000 = 45000 for BUSI; the oil line
        // becomes the part voucher, so grand_total = 20000 + (90000 - 45000) = 65000.
        assertEquals(90000, s.getLong("sub_part"));
        assertEquals(45000, s.getLong("vcr_part"));
        assertEquals(65000, s.getLong("grand_total"));

        // A payment without the amounts is refused with an empty string and stores nothing.
        assertEquals("", android.finishBayar("{\"batch\":\"abc\",\"id\":" + id + "}"));
        assertEquals("{}", android.getBayar(id));
        // Receipt numbers are the batch followed by a four-digit counter kept per batch: batch 25
        // gives 250001 then 250002, and batch 26 starts again at 260001.
        assertEquals("250001", pay("25", id));
        assertEquals("250002", order("25", "ANI"));
        assertEquals("260001", order("26", "ADI"));
        // Paying also writes backup_otds_<batch>.db to Documents.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "backup_otds_25.db").length() > 0);

        JSONObject b = new JSONObject(android.getBayar(id));
        assertEquals("250001", b.getString("kw"));
        assertEquals(65000, b.getLong("total"));
        assertEquals("KPB 1", b.getString("jasa_vcr"));
        // Once paid, finish holds a value other than "-"; an unknown id gives {}.
        assertNotEquals("-", b.getString("finish"));
        assertEquals("{}", android.getBayar(99));
    }

    @Test
    public void reports() throws Exception {
        // Two identical orders give two cash rows in payment order, two service lines each for 4
        // in all, and four mechanic rows, which pay names ANDI.
        order("25", "BUDI");
        order("25", "ANI");
        JSONArray kas = new JSONArray(laporan.getKas());
        assertEquals(2, kas.length());
        assertEquals("BUDI", kas.getJSONObject(0).getString("nama"));
        assertEquals(65000, kas.getJSONObject(1).getLong("total"));
        assertEquals(4, new JSONArray(laporan.getJasa()).length());
        JSONArray mek = new JSONArray(laporan.getMekanik());
        assertEquals(4, mek.length());
        assertEquals("ANDI", mek.getJSONObject(0).getString("mekanik"));
        JSONArray part = new JSONArray(laporan.getPart());
        // Both part lines of an order total 45000: 1 × 45000 for the oil and 2 × 25000 - 5000 for
        // the brake part.
        assertEquals(45000, part.getJSONObject(1).getLong("total"));
        assertEquals(4, new JSONArray(laporan.getPartMekanik()).length());
    }
}

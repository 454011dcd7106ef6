/*
 * Builds the app's local SQLite schema the first time the database is opened. It creates a
 * single-row settings table, tables for parts, services, customer headers, payments, mechanics,
 * regions, documents, KPB values and a queue, and adds a stock view and indexes. SQLiteOpenHelper
 * calls onCreate only when the database file does not exist yet, and calls onUpgrade when the
 * stored version is lower than DATABASE_VERSION. The queue table is built by a separate static
 * method, so it can be created from code that holds only an SQLiteDatabase.
 */
package com.norreria.otds2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {

    private static final String TAG = "DbHelper";

    // 1. UBAH NAMA DATABASE DI SINI (Pastikan ada ekstensi .db)
    public static final String DATABASE_NAME = "ahass_otds.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs. Fresh
     * installs still go through onCreate only.
     */
    private static final int DATABASE_VERSION = 1;

    public DbHelper(Context context) {
        // The null factory gives default cursors. The database is not opened here; it is opened on
        // the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction, so if any statement throws, nothing is kept
     * and creation is tried again on the next open. In the stock view, posted rows add qty and
     * sold rows subtract it, grouped by part code and name, and MAX skips the NULL price of sold
     * rows. For example, posting 10 and 5 and selling 3 gives stok 12.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Creating new database tables...");

        // 1. TABEL CONFIG/APP
        db.execSQL("CREATE TABLE app (id INTEGER PRIMARY KEY AUTOINCREMENT,idapp TEXT, batch_key TEXT, valid_thru TEXT, fd TEXT, upload_time TEXT, target INTEGER, target_val INTEGER, pos TEXT, alamat TEXT, judul TEXT)");
        // Seeds the one app row, with idapp set to the current Unix time in seconds. Every other
        // column stays NULL until filled, and logOut reads upload_time from this row.
        db.execSQL("INSERT INTO app (idapp) VALUES (strftime('%s', 'now'))");

        // 2. TABEL MASTER PART
        db.execSQL("CREATE TABLE ws_partpost (id INTEGER PRIMARY KEY AUTOINCREMENT,batch_key TEXT,kode_part TEXT,nama_part TEXT,hrg_beli INTEGER,hrg_jual INTEGER,qty INTEGER,kategori TEXT)");

        // 3. TABEL TRANSAKSI PART
        db.execSQL("CREATE TABLE ws_part (id INTEGER PRIMARY KEY AUTOINCREMENT,batch_key TEXT,id_bengkel INTEGER,master INTEGER,tgl TEXT,kode_part TEXT,nama_part TEXT,qty INTEGER,harga INTEGER,diskon INTEGER,total TINTEGER)");

        // 4. TABEL TRANSAKSI JASA
        db.execSQL("CREATE TABLE ws_jasa (id INTEGER PRIMARY KEY AUTOINCREMENT,batch_key TEXT,id_bengkel INTEGER,master INTEGER,tgl TEXT,service TEXT,harga INTEGER,diskon INTEGER,total INTEGER,km INTEGER,bbm INTEGER)");

        // 5. TABEL HEADER
        db.execSQL("CREATE TABLE ws_header (id INTEGER PRIMARY KEY AUTOINCREMENT,id_bengkel INTEGER,master INTEGER,nopol TEXT,nama TEXT,alamat TEXT,desa TEXT,kec TEXT,kota TEXT,hp TEXT,type_fact TEXT,model TEXT,nomesin TEXT,norangka TEXT,thn TEXT,warna TEXT,creadate TEXT,batch_key TEXT)");

        // 6. TABEL BAYAR
        db.execSQL("CREATE TABLE ws_bayar (id INTEGER PRIMARY KEY AUTOINCREMENT,kw TEXT,batch_key TEXT,id_bengkel INTEGER,master INTEGER,tgl TEXT,jasa_sttl INTEGER,jasa_vcr TEXT,jasa_vcr_val INTEGER,jasa_ttl INTEGER,part_sttl INTEGER,part_vcr TEXT,part_vcr_val INTEGER,part_ttl INTEGER,total INTEGER,mekanik TEXT,sa TEXT,cara_bayar TEXT,creadate DATETIME)");

        // 7. TABEL MEKANIK
        db.execSQL("CREATE TABLE ws_mekanik (id INTEGER PRIMARY KEY AUTOINCREMENT,batch_key TEXT,nama TEXT,jabatan TEXT)");
        
        // 8. TABEL Kabupaten
        db.execSQL("CREATE TABLE m_kab (id INTEGER PRIMARY KEY AUTOINCREMENT,prop TEXT,kota TEXT,kec TEXT,desa TEXT)");

        // 9. VIEW STOK PART
        db.execSQL("CREATE VIEW view_stok_part AS " +
                    "SELECT kode_part,nama,MAX(hrg_jual) AS hrg_jual,SUM(qty) AS stok FROM ( " +
                      "SELECT kode_part,nama_part AS nama,qty,hrg_jual FROM ws_partpost " +
                      "UNION ALL " +
                      "SELECT kode_part,nama_part AS nama,-qty,NULL FROM ws_part " +
                    ") GROUP BY kode_part,nama");

        // 10. DOC
        db.execSQL("CREATE TABLE ws_doc (id INTEGER PRIMARY KEY AUTOINCREMENT,batch_key TEXT,nama_file TEXT,path_file TEXT,status_upload INTEGER DEFAULT 0)");

        // 11. TABEL MASTER KPB
        db.execSQL("CREATE TABLE `ws_kpb_master` (id INTEGER PRIMARY KEY AUTOINCREMENT,prefix TEXT,kpb1 INTEGER, oli INTEGER, kpb2 INTEGER, kpb3 INTEGER, kpb4 INTEGER)");

        // 12. TABEL ANTRIAN
        createAntrian(db);

        // 13. INDEXES
        db.execSQL("CREATE INDEX idx_partin ON ws_part(batch_key, kode_part, id_bengkel, master)");
        // With a composite index, a lookup can use it only when it filters on the leading column
        // batch_key. A filter on kode_part alone cannot use it.
        db.execSQL("CREATE INDEX idx_partout ON ws_partpost(batch_key, kode_part)");
        // The id_bengkel, master pair is the key that links headers to their service, part,
        // payment and queue rows. A join on id_bengkel alone can still use this index's leading
        // column.
        db.execSQL("CREATE INDEX idx_header ON ws_header(id_bengkel, master)");
        db.execSQL("CREATE INDEX idx_jasa ON ws_jasa(id_bengkel, master)");
        db.execSQL("CREATE INDEX idx_bayar ON ws_bayar(id_bengkel, master)");
    }

    /** The queue table, made on a new install and again by resetAntrian. */
    static void createAntrian(SQLiteDatabase db) {
        // There is no IF NOT EXISTS here, so this throws if ws_antrian already exists. The table
        // must be dropped before this runs again.
        db.execSQL("CREATE TABLE ws_antrian (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "batch_key TEXT," +
                "urut TEXT," +
                "id_bengkel INTEGER," +
                "master INTEGER," +
                "daftar TEXT," +
                "start TEXT," +
                "finish TEXT," +
                "mekanik TEXT" +
                ")");

        // Dropping ws_antrian drops this index with it, so making both here keeps them in step.
        db.execSQL("CREATE INDEX idx_antri ON ws_antrian(id_bengkel, master)");
    }

    /**
     * This only runs once DATABASE_VERSION is raised above the stored version. Tables that already
     * hold data are left as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("CREATE TABLE `ws_kpb_master` (id INTEGER PRIMARY KEY AUTOINCREMENT,prefix TEXT,kpb1 INTEGER, oli INTEGER, kpb2 INTEGER, kpb3 INTEGER, kpb4 INTEGER)");
    }
}

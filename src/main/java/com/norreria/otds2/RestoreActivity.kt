package com.norreria.otds2

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlin.system.exitProcess

class RestoreActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_restore)

        val lvBackups = findViewById<ListView>(R.id.lv_backups)

        // 1. Ambil daftar file backup di folder Documents
        val backupFiles = getBackupFiles()
        val fileNames = backupFiles.map { it.name }

        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, fileNames)
        lvBackups.adapter = adapter

        // 2. Logika Klik File
        lvBackups.setOnItemClickListener { _, _, position, _ ->
            val selectedFile = backupFiles[position]
            showConfirmDialog(selectedFile)
        }
    }

    // Mencari file yang namanya diawali "backup_otds" dan berakhiran ".db"
    private fun getBackupFiles(): List<File> {
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        return path.listFiles()
            ?.filter { it.name.startsWith("backup_otds") && it.name.endsWith(".db") }
            ?.sortedByDescending { it.lastModified() } // File terbaru di paling atas
            ?: emptyList()
    }

    private fun showConfirmDialog(file: File) {
        AlertDialog.Builder(this)
            .setTitle("Konfirmasi Restore")
            .setMessage("Yakin mau restore file ${file.name}? Data sekarang akan ditimpa!")
            .setPositiveButton("Ya, Restore") { _, _ ->
                doRestore(file)
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun doRestore(backupDbFile: File) {
        try {
            // 1. Tentukan lokasi target (Database aktif HP sekarang)
            val targetDbFile = getDatabasePath(DbHelper.DATABASE_NAME)
            val dbDir = targetDbFile.parentFile

            val otherFilesToDelete = listOf(
                targetDbFile,
                File(targetDbFile.path + "-wal"),
                File(targetDbFile.path + "-shm")
            )

            // 3. Pastikan folder target ada
            if (dbDir != null && !dbDir.exists()) {
                dbDir.mkdirs()
            }

            val backupPathBase = backupDbFile.path.replace(".db", "")

            val sourceFiles = mapOf(
                File("$backupPathBase.db") to targetDbFile,
                File("$backupPathBase.db-wal") to File(targetDbFile.path + "-wal"),
                File("$backupPathBase.db-shm") to File(targetDbFile.path + "-shm")
            )

            // 4. Proses Copy ke file .tmp dengan sinkronisasi paksa ke Storage (sync); bila gagal,
            // database aktif masih utuh
            sourceFiles.forEach { (from, to) ->
                if (from.exists()) {
                    FileInputStream(from).use { fis ->
                        FileOutputStream(to.path + ".tmp").use { fos ->
                            fis.copyTo(fos)
                            fos.fd.sync() // MEMAKSA data fisik tertulis ke chip memori
                        }
                    }
                }
            }

            // Baru sekarang database aktif dihapus dan salinan dipasang
            for (file in otherFilesToDelete) {
                if (file.exists()) {
                    file.delete()
                }
            }
            sourceFiles.forEach { (from, to) ->
                if (from.exists() && File(to.path + ".tmp").renameTo(to)) {
                    println("Restored: ${from.name} -> ${to.name}")
                }
            }

            // 5. Berikan konfirmasi dan tutup aplikasi agar database "bernafas" ulang
            Toast.makeText(this, "Data Berhasil Dipulihkan!", Toast.LENGTH_SHORT).show()

            findViewById<ListView>(R.id.lv_backups).postDelayed({
                // Kembali ke MainActivity
                val intent = Intent(this, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)

                // Matikan proses total agar saat dibuka lagi, database benar-benar baru
                exitProcess(0)
            }, 1000)

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Gagal Restore: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}

/*
 * Treats the rows of the app's SQLite tables and its SharedPreferences files as one data set.
 * backup serialises every row and preference entry into one JSON document and encrypts it with
 * AES-GCM under a key derived from the password by PBKDF2. It then writes marker, salt, IV and
 * ciphertext in that order. restore reads the same layout and decrypts, which fails before
 * anything is written, then replaces the tables and preferences. reset empties every table and
 * every preferences file. Files in KEPT_PREFERENCES are skipped by backup and restore but cleared
 * by reset.
 */
package norlator.mobile.wub.de.apothekeelixier.persistence

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.util.Base64
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The user's data as a whole: the rows of every table of the app's database and the app's settings. Writes them
 * as a backup encrypted with a password (AES-GCM, key from PBKDF2), reads such a backup back, or wipes them.
 * The app lock's own settings are neither backed up nor wiped by a restore.
 */
@Singleton
class DataBackuper @Inject constructor(
    private val application: Application,
    private val databaseHelper: AppDatabaseHelper
) {

    /** Deletes every row and every setting; the app starts as newly installed. */
    fun reset() {
        val database = databaseHelper.writableDatabase
        // The deletes run in one transaction, so a failure part way leaves every table as it was.
        database.beginTransaction()
        try {
            tableNames().forEach { database.delete(it, null, null) }
            // Without this mark, endTransaction rolls back every delete.
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // the app lock goes too: a reset is the way out of a forgotten PIN or pattern
        (preferenceNames() + KEPT_PREFERENCES).forEach { application.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
    }

    fun backup(password: String, output: OutputStream) {
        val content = JSONObject()
            .put(KEY_DATABASE, readTables())
            .put(KEY_PREFERENCES, readPreferences())
            .toString()
            .toByteArray(Charsets.UTF_8)
        // A fresh salt and IV for every backup, so the same password yields a different key each
        // time and never reuses a GCM nonce.
        val salt = randomBytes(SALT_LENGTH)
        val iv = randomBytes(IV_LENGTH)
        val cipher = Cipher.getInstance(CIPHER)
        cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(TAG_BITS, iv))
        // The layout is 7 marker bytes, 16 salt bytes, 12 IV bytes, then the ciphertext; restore
        // slices the same offsets.
        output.write(MAGIC)
        output.write(salt)
        output.write(iv)
        // doFinal appends the 16-byte authentication tag, so this part is the JSON length plus 16
        // bytes.
        output.write(cipher.doFinal(content))
        // The stream is flushed but not closed, so the caller still owns it.
        output.flush()
    }

    /** Replaces the data by the backup's; a wrong password or a damaged file fails before anything changes. */
    fun restore(password: String, input: InputStream) {
        // The whole file is read into memory.
        val bytes = input.readBytes()
        // The file must be longer than the 35-byte header and start with the marker, so a bare
        // header is rejected too.
        require(bytes.size > HEADER_LENGTH && bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) { "Not a backup file" }
        val salt = bytes.copyOfRange(MAGIC.size, MAGIC.size + SALT_LENGTH)
        // With a 7-byte marker, the IV spans bytes 23 to 34.
        val iv = bytes.copyOfRange(MAGIC.size + SALT_LENGTH, HEADER_LENGTH)
        val cipher = Cipher.getInstance(CIPHER)
        cipher.init(Cipher.DECRYPT_MODE, key(password, salt), GCMParameterSpec(TAG_BITS, iv))
        // GCM checks the tag here, so a wrong password or a changed byte throws before any table
        // or preference is touched.
        val content = JSONObject(String(cipher.doFinal(bytes, HEADER_LENGTH, bytes.size - HEADER_LENGTH), Charsets.UTF_8))
        // Tables are replaced in one transaction; preferences follow afterwards, one file at a
        // time.
        writeTables(content.getJSONObject(KEY_DATABASE))
        writePreferences(content.getJSONObject(KEY_PREFERENCES))
    }

    /**
     * Lists user tables from sqlite_master, leaving out SQLite's internal tables and
     * android_metadata. The cursor is closed by use, and the sequence ends at the first null,
     * after the last row.
     */
    private fun tableNames(): List<String> =
        databaseHelper.readableDatabase.rawQuery(
            "SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? AND name <> ?",
            arrayOf("table", "sqlite_%", "android_metadata")
        ).use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList() }

    private fun readTables(): JSONObject {
        val tables = JSONObject()
        val database = databaseHelper.readableDatabase
        tableNames().forEach { table ->
            val rows = JSONArray()
            // With all arguments null, the query selects every column of every row.
            database.query(table, null, null, null, null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val row = JSONObject()
                    for (i in 0 until cursor.columnCount) {
                        // Keys are column names, so restore inserts by name whatever order the
                        // columns have.
                        row.put(cursor.getColumnName(i), cellOf(cursor, i))
                    }
                    rows.put(row)
                }
            }
            tables.put(table, rows)
        }
        return tables
    }

    /**
     * Keeps SQLite's storage class: an INTEGER 5 becomes the number 5, and a BLOB becomes {"blob":
     * base64}, so putCell can tell it apart from text.
     */
    private fun cellOf(cursor: Cursor, index: Int): Any = when (cursor.getType(index)) {
        // JSONObject.NULL keeps the column, whereas put with a null value would remove the key.
        Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
        Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
        Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
        Cursor.FIELD_TYPE_BLOB -> JSONObject().put(KEY_BLOB, Base64.encodeToString(cursor.getBlob(index), Base64.NO_WRAP))
        else -> cursor.getString(index)
    }

    private fun writeTables(tables: JSONObject) {
        // Only tables of the current database count: backup tables unknown here are skipped, and
        // current tables missing from the backup end up empty.
        val known = tableNames().toSet()
        val database = databaseHelper.writableDatabase
        database.beginTransaction()
        try {
            // Every known table is emptied first, so each table ends up holding exactly the
            // backup's rows.
            known.forEach { database.delete(it, null, null) }
            tables.keys().asSequence().filter { it in known }.forEach { table ->
                val rows = tables.getJSONArray(table)
                for (i in 0 until rows.length()) {
                    val row = rows.getJSONObject(i)
                    val values = ContentValues()
                    row.keys().forEach { column -> putCell(values, column, row.get(column)) }
                    // insertOrThrow throws on a constraint error or on a column the table lacks.
                    // The transaction is then never marked successful, and endTransaction rolls
                    // back all deletes and inserts.
                    database.insertOrThrow(table, null, values)
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Reverses cellOf. A JSONObject here can only be a blob wrapper, whole numbers arrive as Int
     * or Long and are stored as integers, and any other number is stored as a double.
     */
    private fun putCell(values: ContentValues, column: String, value: Any) = when (value) {
        JSONObject.NULL -> values.putNull(column)
        is JSONObject -> values.put(column, Base64.decode(value.getString(KEY_BLOB), Base64.NO_WRAP))
        is Int -> values.put(column, value.toLong())
        is Long -> values.put(column, value)
        is Number -> values.put(column, value.toDouble())
        else -> values.put(column, value.toString())
    }

    /**
     * Scans the app's shared_prefs directory for .xml files, and a missing directory gives an
     * empty list. Kept files are dropped, which is why reset adds them back explicitly.
     */
    private fun preferenceNames(): List<String> =
        File(application.applicationInfo.dataDir, "shared_prefs")
            .listFiles { file -> file.name.endsWith(".xml") }
            .orEmpty()
            .map { it.name.removeSuffix(".xml") }
            .filter { it !in KEPT_PREFERENCES }

    private fun readPreferences(): JSONObject {
        val all = JSONObject()
        // Each value is wrapped in an object keyed by its type, so an Int 3 becomes {"int": 3} and
        // writePreferences can call putInt rather than putLong.
        preferenceNames().forEach { name ->
            val entries = JSONObject()
            application.getSharedPreferences(name, Context.MODE_PRIVATE).all.forEach { (key, value) ->
                val typed = when (value) {
                    is Boolean -> JSONObject().put("boolean", value)
                    is Int -> JSONObject().put("int", value)
                    is Long -> JSONObject().put("long", value)
                    is Float -> JSONObject().put("float", value.toDouble())
                    is Set<*> -> JSONObject().put("set", JSONArray(value.map { it.toString() }))
                    null -> null
                    else -> JSONObject().put("string", value.toString())
                }
                if (typed != null) entries.put(key, typed)
            }
            all.put(name, entries)
        }
        return all
    }

    private fun writePreferences(all: JSONObject) {
        // Kept files in a backup are ignored. Files on the device that the backup does not name
        // keep their values.
        all.keys().asSequence().filter { it !in KEPT_PREFERENCES }.forEach { name ->
            val entries = all.getJSONObject(name)
            // An editor applies clear before its puts whatever the call order, so the file ends up
            // with exactly the backup's entries.
            val editor = application.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear()
            entries.keys().forEach { key ->
                val typed = entries.getJSONObject(key)
                when {
                    // The type key written by readPreferences picks the setter; an object with
                    // none of the first five keys is read as a string.
                    typed.has("boolean") -> editor.putBoolean(key, typed.getBoolean("boolean"))
                    typed.has("int") -> editor.putInt(key, typed.getInt("int"))
                    typed.has("long") -> editor.putLong(key, typed.getLong("long"))
                    typed.has("float") -> editor.putFloat(key, typed.getDouble("float").toFloat())
                    typed.has("set") -> {
                        val array = typed.getJSONArray("set")
                        editor.putStringSet(key, (0 until array.length()).map { array.getString(it) }.toSet())
                    }
                    else -> editor.putString(key, typed.getString("string"))
                }
            }
            // commit writes synchronously, so each file is on disk when restore returns.
            editor.commit()
        }
    }

    /**
     * Derives a 256-bit AES key from password and salt with PBKDF2-HMAC-SHA1 over 10000
     * iterations. The same password and salt always give the same key, which lets restore rebuild
     * it from the stored salt.
     */
    private fun key(password: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(password.toCharArray(), salt, KEY_ITERATIONS, KEY_BITS)
        val encoded = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).encoded
        return SecretKeySpec(encoded, "AES")
    }

    /**
     * Uses a new SecureRandom on every call.
     */
    private fun randomBytes(count: Int) = ByteArray(count).also { SecureRandom().nextBytes(it) }

    companion object {
        private val MAGIC = "APOBAK1".toByteArray(Charsets.US_ASCII)
        private const val SALT_LENGTH = 16
        private const val IV_LENGTH = 12
        /**
         * 7 + 16 + 12 = 35 bytes come before the ciphertext.
         */
        private val HEADER_LENGTH = MAGIC.size + SALT_LENGTH + IV_LENGTH
        /**
         * The tag is 128 bits, which adds 16 bytes to every ciphertext.
         */
        private const val TAG_BITS = 128
        private const val KEY_BITS = 256
        private const val KEY_ITERATIONS = 10000
        private const val KEY_ALGORITHM = "PBKDF2WithHmacSHA1"
        private const val CIPHER = "AES/GCM/NoPadding"
        private const val KEY_DATABASE = "database"
        private const val KEY_PREFERENCES = "preferences"
        private const val KEY_BLOB = "blob"

        /** The app lock keeps its own state: a backup neither carries nor replaces it. */
        private val KEPT_PREFERENCES = setOf("security_strategy", "security_preferences")
    }
}

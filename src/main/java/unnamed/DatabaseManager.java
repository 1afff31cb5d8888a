/*
 * Stores and reads movement records in the SQLite table da_mov through one shared instance per
 * process, using the Android SQLite API. initialize must run before getInstance, and every query
 * method reads the database field that openDatabase sets, so callers pair openDatabase with
 * closeDatabase around their work. Writes go through a signature step: a record's check value must
 * equal CryptoUtil.sign of its string form under KEY_CONST. After the row is inserted, the check
 * value is re-signed with the new row id in front and written back. Reads turn cursor rows into
 * Movimenti through fromCursor, which depends on the order of the columns array.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fentetro.bapp.classes.Movimenti;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseManager {

    /**
     * Tag for the open and close debug logs, so the reference count can be traced in logcat.
     */
    public static final String logTag = "z60";
    /**
     * Null until the first openDatabase call. getByFlag, getVisible and most getters check isOpen,
     * but getByMode, getByDateRange, insert, saveAll and update use it directly.
     */
    public SQLiteDatabase database;

    /**
     * Every query passes this array, and fromCursor reads the result by position (0 is _id, 47 is
     * checksum). A column added, removed or moved here has to be matched in fromCursor's indexes.
     */
    public String[] columns = { "_id","serial","uuid","idcoges","datamov","oramov",
            "caumov","btname","idmac", "itemnum","impacc","lrdacc","impadd", "lrdadd",
            "nota","html","lat","lon","flgsync","datasync","flgshow","flgread","flgsys",
            "idtrans","idpaypal","feedbck","dataini","oraini","datafin","orafin",
            "flgprov","codsco","codpro","promo","sconto","tipo","codmac","linea",
            "prlat","prlon","prrad","prmin","prmax","prstep","network","simul","dataUTC","checksum"};

    /**
     * Set once by initialize and never cleared, so it lives for the rest of the process.
     */
    public static DatabaseManager instance;
    /**
     * Source of the writable database; it is stored only by the first initialize call.
     */
    public static MovementDatabaseHelper helper;

    /**
     * Number of openDatabase calls not yet matched by closeDatabase. The shared connection is
     * opened when it goes from 0 to 1 and closed when it returns to 0.
     */
    public int openCount = 0;

    /**
     * Only the first call takes effect. Later calls, even with a different helper, leave both the
     * instance and the helper unchanged.
     */
    public static synchronized void initialize(MovementDatabaseHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            DatabaseManager.helper = helper;
        }
    }

    /**
     * Fails fast with IllegalStateException when initialize has not run, rather than returning
     * null.
     */
    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * Reference-counted open. For example, open, open, close leaves the count at 1 and the
     * connection still open. The source argument only appears in the log.
     */
    public synchronized void openDatabase(String source) {

        openCount++;
        if(openCount == 1) {
            // Only the first opener fetches the writable database; later callers reuse the same
            // connection object.
            database = helper.getWritableDatabase();
        }
        Log.d(logTag, "openDatabase " + source + " " + openCount );
    }

    /**
     * Each call must match an earlier openDatabase. The connection is closed only when the last
     * holder releases it.
     */
    public synchronized void closeDatabase() {

        openCount--;
        if(openCount == 0) {
            database.close();
        }
        Log.d(logTag, "closeDatabase " + openCount );
    }

    // ========= CHIAVE PER IL CALCOLO DEL CHECKSUM =========
    private static final String KEY_CONST = "CHECKSUM_KEY_PLACEHOLDER";

    // ========= INSERT =========

    public final ContentValues buildContentValues(String serial, String uuid, String idcoges, String datamov, String oramov, String caumov, String btname, String idmac, String itemnum, double impacc, double lrdacc, double impadd, double lrdadd, String nota, String html, double lat, double lon, int flgsync, String datasync, int flgshow, int flgread, int flgsys, String idtrans, String idpaypal, int feedbck, String dataini, String oraini, String datafin, String orafin, int flgprov, String codsco, String codpro, int promo, double sconto, String tipo, String codmac, String linea, double prlat, double prlon, double prrad, int prmin, int prmax, int prstep, int network, int simul, String dateUTC, String check) {

        // Holds every column except _id. This lets SQLite assign the row id on insert, and update
        // never rewrites the id.
        ContentValues values = new ContentValues();

        values.put("serial", serial);
        values.put("uuid", uuid);
        values.put("idcoges", idcoges);
        values.put("datamov", datamov);
        values.put("oramov", oramov);
        values.put("caumov", caumov);
        values.put("btname", btname);
        values.put("idmac", idmac);
        values.put("itemnum", itemnum);
        values.put("impacc", impacc);
        values.put("lrdacc", lrdacc);
        values.put("impadd", impadd);
        values.put("lrdadd", lrdadd);
        values.put("nota", nota);
        values.put("html", html);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("flgsync", flgsync);
        values.put("datasync", datasync);
        values.put("flgshow", flgshow);
        values.put("flgread", flgread);
        values.put("flgsys", flgsys);
        values.put("idtrans", idtrans);
        values.put("idpaypal", idpaypal);
        values.put("feedbck", feedbck );
        values.put("dataini", dataini);
        values.put("oraini", oraini);
        values.put("datafin", datafin);
        values.put("orafin", orafin);
        values.put("flgprov", flgprov);
        values.put("codsco", codsco);
        values.put("codpro", codpro);
        values.put("promo", promo);
        values.put("sconto", sconto);
        values.put("tipo", tipo);
        values.put("codmac", codmac);
        values.put("linea",  linea);
        values.put("prlat",  prlat);
        values.put("prlon",  prlon);
        values.put("prrad",  prrad);
        values.put("prmin",  prmin);
        values.put("prmax",  prmax);
        values.put("prstep",  prstep);
        values.put("network",  network);
        values.put("simul", simul);
        values.put("dataUTC", dateUTC);
        values.put("checksum", check);

        return values;
    }

    /**
     * Returns true only when at least one movement row was deleted. Both deletes run outside any
     * transaction.
     */
    public synchronized boolean deleteAll() {
        // elimina tutti i movimenti
        boolean toRet = database.delete("da_mov", null, null) > 0;
        // reset autoincrement 'da_mov'
        database.delete("sqlite_sequence", "name = 'da_mov'", null);

        // By now the da_mov row in sqlite_sequence has been removed. With the table empty, the
        // next AUTOINCREMENT id restarts from 1.
        return toRet;
    }

    /**
     * Returns the new row id, or 0 on a bad signature, an exception or a failed write-back. Insert
     * and write-back are one transaction, so a failure leaves no row behind.
     */
    public synchronized long insert(Movimenti mov) {

        // Stays 0 on every failure path, so callers can treat 0 as no insert.
        long id = 0;

        // testo tutto insieme
        database.beginTransaction();

        try {

            // The string form is captured once, before the check value changes. Both the signature
            // test and the new checksum use this snapshot.
            String values = mov.toString();

            // The incoming check value must be the signature of the record's string. If not, the
            // early return still runs the finally block, which ends the transaction without
            // marking it successful.
            if (!mov.getCheck().equals(CryptoUtil.sign(values, KEY_CONST))) {
                return 0;
            }

            // inserisco valori
            ContentValues initialValues = buildContentValues(mov.getSerial(), mov.getUuid(), mov.getIdcoges(), mov.getDatamov(), mov.getOramov(), mov.getCaumov(), mov.getBtname(), mov.getIdmac(), mov.getItemNum(), mov.getImpacc(), mov.getLrdacc(), mov.getImpadd(), mov.getLrdadd(), mov.getNota(), mov.getHtml(), mov.getLat(), mov.getLon(), mov.getFlgsync(), mov.getDatasync(), mov.getFlgshow(), mov.getFlgread(), mov.getFlgsys(), mov.getIdTrans(), mov.getIdPaypal(), mov.getFeedbck(), mov.getDataini(), mov.getOraini(), mov.getDatafin(), mov.getOrafin(), mov.getFlgprov(), mov.getCodsco(), mov.getCodpro(), mov.getPromo(), mov.getSconto(), mov.getTipo(), mov.getCodmac(), mov.getLinea(), mov.getPrlat(), mov.getPrlon(), mov.getPrrad(), mov.getPrmin(), mov.getPrmax(), mov.getPrstep(), mov.getNetwork(), mov.getSimul(), mov.getDatautc(), mov.getCheck());
            // Android's insert returns -1 on failure. The update below then targets _id = -1,
            // matches nothing, and the method returns 0.
            id = database.insert("da_mov", null, initialValues);

            // calcolo il nuovo checksum
            mov.setCheck(CryptoUtil.sign(id + values, KEY_CONST));

            // aggiorno valorizzando il checksum
            ContentValues updateValues = buildContentValues(mov.getSerial(), mov.getUuid(), mov.getIdcoges(), mov.getDatamov(), mov.getOramov(), mov.getCaumov(), mov.getBtname(), mov.getIdmac(), mov.getItemNum(), mov.getImpacc(), mov.getLrdacc(), mov.getImpadd(), mov.getLrdadd(), mov.getNota(), mov.getHtml(), mov.getLat(), mov.getLon(), mov.getFlgsync(), mov.getDatasync(), mov.getFlgshow(), mov.getFlgread(), mov.getFlgsys(), mov.getIdTrans(), mov.getIdPaypal(), mov.getFeedbck(), mov.getDataini(), mov.getOraini(), mov.getDatafin(), mov.getOrafin(), mov.getFlgprov(), mov.getCodsco(), mov.getCodpro(), mov.getPromo(), mov.getSconto(), mov.getTipo(), mov.getCodmac(), mov.getLinea(), mov.getPrlat(), mov.getPrlon(), mov.getPrrad(), mov.getPrmin(), mov.getPrmax(), mov.getPrstep(), mov.getNetwork(), mov.getSimul(), mov.getDatautc(), mov.getCheck());

            // The row is written again with the new check value. This is the signature of the row
            // id followed by the snapshot string, e.g. id 42 and string "abc" give a signature of
            // "42abc".
            long updated = database.update("da_mov", updateValues, "_id = " + id, null);
            if (updated > 0) {
                // setto la transaction
                database.setTransactionSuccessful();
            } else {
                // With no row updated, the transaction is not marked successful, so endTransaction
                // rolls back the insert too.
                id = 0;
            }

        } catch (Exception e) {
            // The exception is only logged. Returning 0 together with the unmarked transaction
            // discards anything written.
            Log.d("DbAdapter", "SimpleCrypto " + e);
            id = 0;
        } finally {
            // termino transaction
            database.endTransaction();
        }
        return id;
    }

    /**
     * Saves a batch in a single transaction. Each record is inserted when no row shares its serial
     * or uuid, and otherwise overwrites that row. Any bad signature, failed write-back or
     * exception makes it return false and rolls the whole batch back.
     */
    public boolean saveAll(List<Movimenti> ml) {

        long id;
        String values;
        Cursor mCursor = null;

        Movimenti stored = new Movimenti();
        // The transaction is marked successful only on the last list element. An empty list
        // therefore skips the loop, commits nothing and still returns true.
        database.beginTransaction();

        try {
            for (int i = 0; i < ml.size(); i++) {

                values = ml.get(i).toString();

                // One record with a bad signature aborts the batch. Rows inserted earlier in this
                // call are rolled back because the transaction is never marked successful.
                if (!ml.get(i).getCheck().equals(CryptoUtil.sign(values, KEY_CONST))) {
                    return false;
                }

                // controllo se esiste già il serial
                // prima di (re)inserire il movimento
                ContentValues initialValues = buildContentValues(ml.get(i).getSerial(), ml.get(i).getUuid(), ml.get(i).getIdcoges(), ml.get(i).getDatamov(), ml.get(i).getOramov(), ml.get(i).getCaumov(), ml.get(i).getBtname(), ml.get(i).getIdmac(), ml.get(i).getItemNum(), ml.get(i).getImpacc(), ml.get(i).getLrdacc(), ml.get(i).getImpadd(), ml.get(i).getLrdadd(), ml.get(i).getNota(), ml.get(i).getHtml(), ml.get(i).getLat(), ml.get(i).getLon(), ml.get(i).getFlgsync(), ml.get(i).getDatasync(), ml.get(i).getFlgshow(), ml.get(i).getFlgread(), ml.get(i).getFlgsys(), ml.get(i).getIdTrans(), ml.get(i).getIdPaypal(), ml.get(i).getFeedbck(), ml.get(i).getDataini(), ml.get(i).getOraini(), ml.get(i).getDatafin(), ml.get(i).getOrafin(), ml.get(i).getFlgprov(), ml.get(i).getCodsco(), ml.get(i).getCodpro(), ml.get(i).getPromo(), ml.get(i).getSconto(), ml.get(i).getTipo(), ml.get(i).getCodmac(), ml.get(i).getLinea(), ml.get(i).getPrlat(), ml.get(i).getPrlon(), ml.get(i).getPrrad(), ml.get(i).getPrmin(), ml.get(i).getPrmax(), ml.get(i).getPrstep(), ml.get(i).getNetwork(), ml.get(i).getSimul(), ml.get(i).getDatautc(), ml.get(i).getCheck());

                // An empty uuid is replaced by the fixed all-zero uuid before the lookup. The uuid
                // condition then compares against that constant instead of the empty string.
                String uuid = ml.get(i).getUuid();
                if(ml.get(i).getUuid().isEmpty()){
                    uuid = "00000000-0000-0000-0000-000000000000";
                }

                // Only writes a debug log for this cause code with a zero impacc; what gets stored
                // is unchanged.
                if(ml.get(i).getCaumov().equals("87") && ml.get(i).getImpacc() == 0){
                    Log.d("Storno accredito",ml.get(i).getCaumov());
                }

                // Matches a stored row sharing either the serial or the uuid. Only the first
                // matching row is used below.
                mCursor = database.query("da_mov",
                        columns,
                        "serial = ? OR uuid = ?",
                        new String[]{ml.get(i).getSerial(), uuid},
                        null, null, null);

                // With no serial, the lookup is repeated on uuid alone, so an empty serial cannot
                // match rows that also lack a serial. With no uuid either, nothing matches.
                if (ml.get(i).getSerial().isEmpty()){
                    // The first cursor is closed before being replaced, so only one cursor is open
                    // per iteration.
                    mCursor.close();
                    mCursor = database.query("da_mov",
                            columns,
                            "uuid = ?",
                            new String[]{uuid},
                            null, null, null);
                }

                // seriale non trovato
                // procedo con l'inserimento
                if (!mCursor.moveToFirst()) {

                    // New row. It follows the same insert, re-sign and write-back steps as
                    // insert(Movimenti), using the snapshot string from this iteration.
                    id = database.insert("da_mov", null, initialValues);

                    // calcolare il nuovo checksum
                    ml.get(i).setCheck(CryptoUtil.sign(id + values, KEY_CONST));

                    // aggiornare valorizzando il checksum
                    ContentValues updateValues = buildContentValues(ml.get(i).getSerial(), ml.get(i).getUuid(), ml.get(i).getIdcoges(), ml.get(i).getDatamov(), ml.get(i).getOramov(), ml.get(i).getCaumov(), ml.get(i).getBtname(), ml.get(i).getIdmac(), ml.get(i).getItemNum(), ml.get(i).getImpacc(), ml.get(i).getLrdacc(), ml.get(i).getImpadd(), ml.get(i).getLrdadd(), ml.get(i).getNota(), ml.get(i).getHtml(), ml.get(i).getLat(), ml.get(i).getLon(), ml.get(i).getFlgsync(), ml.get(i).getDatasync(), ml.get(i).getFlgshow(), ml.get(i).getFlgread(), ml.get(i).getFlgsys(), ml.get(i).getIdTrans(), ml.get(i).getIdPaypal(), ml.get(i).getFeedbck(), ml.get(i).getDataini(), ml.get(i).getOraini(), ml.get(i).getDatafin(), ml.get(i).getOrafin(), ml.get(i).getFlgprov(), ml.get(i).getCodsco(), ml.get(i).getCodpro(), ml.get(i).getPromo(), ml.get(i).getSconto(), ml.get(i).getTipo(), ml.get(i).getCodmac(), ml.get(i).getLinea(), ml.get(i).getPrlat(), ml.get(i).getPrlon(), ml.get(i).getPrrad(), ml.get(i).getPrmin(), ml.get(i).getPrmax(), ml.get(i).getPrstep(), ml.get(i).getNetwork(), ml.get(i).getSimul(), ml.get(i).getDatautc(), ml.get(i).getCheck());
                    long updated = database.update("da_mov", updateValues, "_id=" + id, null);

                    // A write-back that touched no row fails the batch. The finally block rolls
                    // back everything inserted so far.
                    if (!(updated > 0)) {
                        return false;
                    }

                }
                // se seriale trovato
                // procedo al solo aggiornamento dei dati provvisori
                // provo prima il serial, se mi da problemi vado a vedere se uuid presente
                else {
                    // The incoming record takes over the stored row's serial and id. The update
                    // below then targets that row, and it keeps the stored serial even when the
                    // incoming one differs.
                    stored = fromCursor(mCursor);
                    ml.get(i).setSerial(stored.getSerial());
                    ml.get(i).setId(stored.getId());
                    // Signed the way update() checks it, with the id prefixed to the record's
                    // string. update's boolean result is not checked, so a record it refuses does
                    // not fail the batch.
                    ml.get(i).setCheck(CryptoUtil.sign(stored.getId() + ml.get(i).toString(), KEY_CONST));
                    update(ml.get(i));

                }

                // Closed each iteration. The finally block also closes the cursor if an early
                // return or an exception left it open.
                mCursor.close();

                // Committing on the last index means that if every record passes, the whole batch
                // commits at once.
                if(i == ml.size() - 1) {
                    database.setTransactionSuccessful();
                }
            }
        }  catch (Exception e) {
            // Any exception, including a null serial, uuid or check value, is logged and reported
            // as false with the batch rolled back.
            Log.d("DbAdapter", "SimpleCrypto " + e);
                return false;
        } finally {
            // Guards against a cursor left open by a return or an exception inside the loop,
            // before the transaction ends.
            if (mCursor != null && !mCursor.isClosed()) mCursor.close();
            database.endTransaction();
        }

        return true;


    }
    // ========= QUERY =========

    // ottieni dal cursore un movimento
    public final Movimenti fromCursor(Cursor cursor) {

        // The cursor must already be positioned on a row. Values are read by index in the order of
        // the columns array, not by column name.
        Movimenti mMov = new Movimenti();

        // Index 0 is _id; it becomes the record id that update() and the checksum both rely on.
        mMov.setId(cursor.getLong(0));
        mMov.setSerial(cursor.getString(1));
        mMov.setUuid(cursor.getString(2));
        mMov.setIdcoges(cursor.getString(3));
        mMov.setDatamov(cursor.getString(4));
        mMov.setOramov(cursor.getString(5));
        mMov.setCaumov(cursor.getString(6));
        mMov.setBtname(cursor.getString(7));
        mMov.setIdmac(cursor.getString(8));
        mMov.setItemNum(cursor.getString(9));
        mMov.setImpacc(cursor.getDouble(10));
        mMov.setLrdacc(cursor.getDouble(11));
        mMov.setImpadd(cursor.getDouble(12));
        mMov.setLrdadd(cursor.getDouble(13));
        mMov.setNota(cursor.getString(14));
        mMov.setHtml(cursor.getString(15));
        mMov.setLat(cursor.getDouble(16));
        mMov.setLon(cursor.getDouble(17));
        mMov.setFlgsync(cursor.getInt(18));
        mMov.setDatasync(cursor.getString(19));
        mMov.setFlgshow(cursor.getInt(20));
        mMov.setFlgread(cursor.getInt(21));
        mMov.setFlgsys(cursor.getInt(22));
        mMov.setIdTrans(cursor.getString(23));
        mMov.setIdPaypal(cursor.getString(24));
        mMov.setFeedbck(cursor.getInt(25));
        mMov.setDataini(cursor.getString(26));
        mMov.setOraini(cursor.getString(27));
        mMov.setDatafin(cursor.getString(28));
        mMov.setOrafin(cursor.getString(29));
        mMov.setFlgprov(cursor.getInt(30));
        mMov.setCodsco(cursor.getString(31));
        mMov.setCodpro(cursor.getString(32));
        mMov.setPromo(cursor.getInt(33));
        mMov.setSconto(cursor.getDouble(34));
        mMov.setTipo(cursor.getString(35));
        mMov.setCodmac(cursor.getString(36));
        mMov.setLinea(cursor.getString(37));
        mMov.setPrlat(cursor.getDouble(38));
        mMov.setPrlon(cursor.getDouble(39));
        mMov.setPrrad(cursor.getDouble(40));
        mMov.setPrmin(cursor.getInt(41));
        mMov.setPrmax(cursor.getInt(42));
        mMov.setPrstep(cursor.getInt(43));
        mMov.setNetwork(cursor.getInt(44));
        mMov.setSimul(cursor.getInt(45));
        mMov.setDatautc(cursor.getString(46));
        // Index 47 is the stored checksum, which update() later compares against a freshly
        // computed signature.
        mMov.setCheck(cursor.getString(47));

        return mMov;
    }

    // aggiorna il movimento
    public boolean update(Movimenti mov) {

        ContentValues updateValues = buildContentValues(mov.getSerial(), mov.getUuid(), mov.getIdcoges(), mov.getDatamov(), mov.getOramov(), mov.getCaumov(), mov.getBtname(), mov.getIdmac(), mov.getItemNum(), mov.getImpacc(), mov.getLrdacc(), mov.getImpadd(), mov.getLrdadd(), mov.getNota(), mov.getHtml(), mov.getLat(), mov.getLon(), mov.getFlgsync(), mov.getDatasync(), mov.getFlgshow(), mov.getFlgread(), mov.getFlgsys(), mov.getIdTrans(), mov.getIdPaypal(), mov.getFeedbck(), mov.getDataini(), mov.getOraini(), mov.getDatafin(), mov.getOrafin(), mov.getFlgprov(), mov.getCodsco(), mov.getCodpro(), mov.getPromo(), mov.getSconto(), mov.getTipo(), mov.getCodmac(), mov.getLinea(), mov.getPrlat(), mov.getPrlon(), mov.getPrrad(), mov.getPrmin(), mov.getPrmax(), mov.getPrstep(), mov.getNetwork(), mov.getSimul(), mov.getDatautc(), mov.getCheck());

        try {

            // The record's id is concatenated in front of its string before signing, the same
            // order used after insert and in saveAll and recoverData.
            String chk = CryptoUtil.sign(mov.getId() + mov.toString(), KEY_CONST);
            if (mov.getCheck().equals(chk)) {
                long updated = database.update("da_mov", updateValues, "_id = " + mov.getId(), null);
                if (updated > 0)
                    return true;
            }

        } catch (Exception e) {
            // Signature errors and database errors are only logged; the method then returns false.
            Log.d("DbAdapter", "updateMov " + e);
        }

        return false;
    }

    // dopo una reinstallazione che ha lasciato il database: i movimenti tornano da sincronizzare,
    // firmati di nuovo, come dopo Init1
    public synchronized void recoverData() {
        // Works through every row in ascending _id order. Each row is re-signed with its own id
        // before update(), so the signature check there is satisfied; a failing update is not
        // reported.
        for (Movimenti record : getByMode(0)) {
            record.setFlgsync(0);
            record.setSerial("");
            record.setIdTrans("");
            record.setCheck(CryptoUtil.sign(record.getId() + record.toString(), KEY_CONST));
            update(record);
        }
    }

    // ottieni i movimenti per tipo di selezione (flag)
    public ArrayList<Movimenti> getByMode(int flag) {

        Cursor mCursor; // movimenti

        ArrayList<Movimenti> mList = new ArrayList<>();

        // Used only by case 3.
        String today = DateFormats.dateTime.format(new Date());

        switch(flag) {
            case 0: // tutti

                mCursor = database.query("da_mov", columns, null, null, null, null, "_id ASC");
                break;

            case 1: // non sincronizzati

                // NULL values make both comparisons unknown, so a row with NULL flgsync and NULL
                // idtrans is not returned.
                mCursor = database.query("da_mov", columns,
                        "flgsync <> ? OR idtrans <> ?", new String[] { "1", "" }, null, null, null);
                break;

            // Non-provisional, non-promo, non-system rows that carry an amount or are hidden,
            // newest first by movement date and time.
            case 2:
                mCursor = database.query("da_mov", columns,
                        "flgprov = ? AND promo = ? AND flgsys = ? AND (impacc <> ? OR impadd <> ? OR flgshow <> ? )", new String[]{"0","0","0","0.0","0.0","1" }, null, null, "datamov DESC, oramov DESC");
                break;

            case 3: // senza idmac e idpaypal, scaduti

                // The end is built by concatenating datafin and orafin as text and compared with
                // the current date-time string. The lexical comparison only orders correctly when
                // both use the same field order and widths as DateFormats.dateTime.
                mCursor = database.query("da_mov", columns, "idmac = ? AND (idpaypal IS NULL OR idpaypal = ?) AND flgprov = ? AND flgsys = ? AND (impacc <> ? OR impadd <> ? ) AND datafin || orafin < ?", new String[] {"", "", "0", "0", "0.0", "0.0", today}, null, null, "datamov DESC, oramov DESC");
                break;

            case 4: // senza idmac, con idpaypal

                mCursor = database.query("da_mov", columns, "(idmac = ? OR idmac IS NULL) AND (idpaypal <> ? AND idpaypal IS NOT NULL) AND flgprov = ? AND flgsys = ? AND (impacc <> ? OR impadd <> ? )", new String[] {"", "", "0", "0", "0.0", "0.0"}, null, null, "datamov DESC, oramov DESC");
                break;

            case 5: // ultimo movimento inserito
                // The limit of "1" on _id DESC returns at most the most recently inserted row.
                mCursor = database.query("da_mov", columns, null, null, null, null, "_id DESC", "1");
                break;

            case 6: // movimenti senza seriale
                mCursor = database.query("da_mov", columns, "serial = ?", new String[] {""}, null, null, null);
                break;

            default: // default = tutti
                mCursor = database.query("da_mov", columns, null, null, null, null, "_id ASC");
                break;
        }

        // Reads every row in order. An empty result gives an empty list, and the cursor is closed
        // either way.
        if (mCursor.moveToFirst())
        {
            while(!mCursor.isAfterLast())
            {
                mList.add(fromCursor(mCursor));
                mCursor.moveToNext();
            }
        }

        mCursor.close();

        return mList;
    }

    // cerca per flag
    public ArrayList<Movimenti> getByFlag(int flag) {

        Cursor mCursor; // movimenti

        ArrayList<Movimenti> mList = new ArrayList<>();

        // Shared by cases 1 and 2, which keep rows with no end date or whose concatenated end is
        // still at or after now.
        String today = DateFormats.dateTime.format(new Date());

        if(database.isOpen()) {

            switch (flag) {

                case 0:
                    mCursor = database.query("da_mov", columns,
                            "flgshow = ? AND flgread <> ?", new String[]{"1", "1"}, null, null, "datamov DESC, oramov DESC");

                    break;

                case 1:
                    mCursor = database.query("da_mov", columns, "flgshow = ? AND flgread <> ? AND (datafin = ? OR (datafin || orafin >= ?))", new String[]{"1", "1", "", today}, null, null, "datamov DESC, oramov DESC");
                    break;

                case 2:
                    // Case 1 with two extra conditions: tipo must be empty, and at least one of
                    // impacc, impadd, lrdadd or lrdacc must be non-zero.
                    mCursor = database.query("da_mov", columns,
                            "flgshow = ? AND flgread <> ? AND tipo = ? " +
                                    "AND (datafin = ? OR (datafin || orafin >= ?)) " +
                                    "AND (impacc <> ? OR impadd <> ? OR lrdadd <> ? OR lrdacc <> ?)",
                            new String[]{"1", "1", "", "", today, "0.0", "0.0", "0.0","0.0"}, null, null, "datamov DESC, oramov DESC");
                    break;

                case 3:
                    // Visible rows with both main amounts zero, whatever their read state.
                    mCursor = database.query("da_mov", columns, "flgshow = ? AND impacc = ? AND impadd = ?", new String[]{"1", "0", "0"}, null, null, "datamov DESC, oramov DESC");
                    break;

                case 4:
                    // Visible rows where any amount, or the discount, is non-zero.
                    mCursor = database.query("da_mov", columns,
                            "flgshow = ? AND " +
                                    "(sconto <> ? OR impacc <> ? OR impadd <> ? OR lrdadd <> ? OR lrdacc <> ?)",
                            new String[]{"1", "0.0", "0.0", "0.0", "0.0", "0.0"}, null, null, "datamov DESC,  oramov DESC");
                    break;

                case 5:
                    // tutti i movimenti visibili
                    mCursor = database.query("da_mov", columns, "flgshow = ? ", new String[] {"1"}, null, null, "datamov DESC, oramov DESC");
                    break;

                default: // come il caso 0

                    mCursor = database.query("da_mov", columns, "flgshow = ? AND flgread <> ?", new String[]{"1", "1"}, null, null, "datamov DESC, oramov DESC");
                    break;
            }

            if (mCursor.moveToFirst())
            {
                while(!mCursor.isAfterLast())
                {
                    mList.add(fromCursor(mCursor));
                    mCursor.moveToNext();
                }
            }

            mCursor.close();

        }

        return mList;
    }

    // cerca per schede attive
    public ArrayList<Movimenti> getVisible() {

        ArrayList<Movimenti> mList = new ArrayList<>();

        String today = DateFormats.date.format(new Date());
        String now = DateFormats.time.format(new Date());

        if(database.isOpen()) {

            Cursor mCursor = database.query("da_mov", // tabella
                    columns,
                    "flgshow = ? AND flgread <> ? AND datafin >= ? AND orafin >= ? AND dataini <= ? AND oraini <= ? ", // WHERE
                    new String[]{"1", "1", today, now, today, now}, // parametri WHERE
                    null, null, "datamov DESC, oramov DESC");   // ORDER BY

            if (mCursor.moveToFirst())
            {
                while(!mCursor.isAfterLast())
                {
                    mList.add(fromCursor(mCursor));
                    mCursor.moveToNext();
                }
            }

            mCursor.close();
        }

        return mList;
    }

    // cerca i movimenti visibili senza importi
    public ArrayList<Movimenti> getUnconfirmed() {

        Cursor mCursor = null; // movimenti
        ArrayList<Movimenti> mList = new ArrayList<>();

        if(database.isOpen()) {

            mCursor = database.query("da_mov", columns, "flgshow = ? AND flgsys = ? AND impacc = ? AND lrdacc = ? AND impadd = ? AND lrdadd = ? AND sconto = ?", new String[]{"1", "0", "0.0", "0.0", "0.0", "0.0", "0.0"}, null, null, "datamov, oramov");

            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast()) {
                    mList.add(fromCursor(mCursor));
                    mCursor.moveToNext();
                }
            }

            mCursor.close();
        }

        return mList;
    }

    // cerca per codice promo
    // prende tutti i record validi
    // (in base ad importi e date)
    public ArrayList<Movimenti> getByPromoAndCode(String codpro, String date_from, String date_to, String time_from, String time_to, String serial) {

        Cursor mCursor = null; // movimenti

        ArrayList<Movimenti> mList = new ArrayList<>();

        if(codpro.length() <= 0) {
            return mList;
        }

        if(database.isOpen()) {

            // The passed code is compared with one character of btname: SUBSTR(btname,
            // LENGTH(btname) - 2, 1) is the third-from-last character. For example, "ABCDE"
            // (length 5) gives position 3, "C".
            String where = "promo = ? AND flgprov = ? AND flgsys = ? AND codpro = ? " +
                    "AND datamov>= ? AND SUBSTR(oramov, 0, 5)  >= ? " +
                    "AND datamov<= ? AND SUBSTR(oramov, 0, 5)  <= ? " +
                    "AND impadd <> ? " + "AND dataini = ? AND datafin = ? " +
                    "AND SUBSTR(btname, LENGTH(btname) - 2, 1) = ?";

            mCursor = database.query("da_mov", columns, where,
                    new String[]{"0", "0", "0", "", date_from, time_from, date_to, time_to, "0.0", "", "", codpro}, null, null, "datamov, oramov");

            if (mCursor.moveToFirst()) {
                while (!mCursor.isAfterLast()) {
                    mList.add(fromCursor(mCursor));
                    mCursor.moveToNext();
                }
            }

            mCursor.close();
        }

        return mList;
    }

    // calcola il totale del credito disponibile
    public BigDecimal getBalance(Boolean pi) {

        BigDecimal totImp = new BigDecimal("0.00");

        String today = DateFormats.dateTime.format(new Date());

        if(database.isOpen()) {

            // calcolo il saldo complessivo
            final String query1 = "SUM(IMPACC * 100) - SUM(IMPADD * 100)";
            // Net of all non-provisional rows, e.g. impacc 10.00 and 5.50 with impadd 3.25 gives
            // 1000 + 550 - 325 = 1225.
            Cursor mCursor = database.query("da_mov", new String[]{query1}, "flgprov = ?", new String[]{"0"}, null, null, null);

            if (mCursor.moveToFirst()) {
                totImp = new BigDecimal(mCursor.getDouble(0)); // crea un BigDecimal con un double
            }

            mCursor.close();

            // punti nel periodo di riferimento
            final String query2 = "SUM(LRDACC * 100) - SUM(IMPACC * 100)";
            // A second sum is taken only over rows whose concatenated start is at or before now
            // and whose end is at or after now.
            Cursor mPi = database.query("da_mov", new String[]{query2}, "flgprov = ? AND dataini || oraini <= ? AND datafin || orafin >= ?", new String[]{"0", today, today}, null, null, null);

            // The cursor is moved first, then pi is tested. A false pi adds the active-period
            // term; a true pi leaves only the overall net.
            if (mPi.moveToFirst() && !pi) { // in base al parametro aggiungo pi
                totImp = totImp.add(new BigDecimal(mPi.getDouble(0)));
            }

            mPi.close();

        }

        // Dividing by 100 always terminates, so divide needs no rounding mode. setScale then
        // rounds to cents HALF_DOWN, e.g. 1225 gives 12.25.
        return totImp.divide(new BigDecimal(100)).setScale(2, RoundingMode.HALF_DOWN);
    }

    // recupera il primo movimento in scadenza
    public Movimenti getLatestOpen() {

        Movimenti mRet = new Movimenti();

        String today = DateFormats.dateTime.format(new Date());

        if(database.isOpen()) {

            Cursor mCursor = database.query("da_mov",
                    columns,
                    "flgprov = ? AND dataini || oraini <= ? " +
                            "AND datafin || orafin >= ? " +
                            "AND tipo = ? AND impacc <> lrdacc", //separati da AND
                    new String[]{"0", today, today, ""},
                    null, null, "datafin, orafin");

            if (mCursor.moveToFirst()) {
                mRet = fromCursor(mCursor);
            }

            mCursor.close();
        }

        return mRet;
    }

    // cerca la PROMO migliore per sconto (a sconto)
    public Movimenti getBestPromo(String tipo, String codmac, String linea) {

        Movimenti mRet = new Movimenti();

        String today = DateFormats.date.format(new Date());
        String now = DateFormats.time.format(new Date());

        // An empty filter becomes "%", so LIKE accepts any value. A row whose own column is empty
        // matches every filter value.
        if(tipo.length() <= 0) tipo = "%";
        // A non-empty machine code is wrapped for a substring match, e.g. "A1" becomes "%A1%" and
        // matches "XA1Y".
        if(codmac.length() <= 0) codmac = "%"; else codmac = "%" + codmac + "%";
        if(linea.length() <= 0) linea = "%";

        if(database.isOpen()) {

            // As in getVisible, start and end dates and times of day are compared separately
            // against today and now.
            Cursor mCursor = database.query("da_mov", columns,
                    // WHERE statement
                    "promo = ? AND flgprov = ? AND sconto <> ? " +
                            "AND dataini <= ? AND datafin >= ? " +
                            "AND oraini <= ? AND orafin >= ? " +
                            "AND (tipo LIKE ? OR tipo = '') " +
                            "AND (codmac LIKE ? OR codmac = '') " +
                            "AND (linea LIKE ? OR linea = '')",
                    // WHERE statement parameters
                    new String[] {"1", "0", "0.0", today, today, now, now, tipo, codmac, linea}, null, null, "sconto DESC", "1");

            if (mCursor.moveToFirst()) {
                mRet = fromCursor(mCursor);
            }

            mCursor.close();
        }

        return mRet;
    }

    // conta i record con un certo codice di promozione
    public Integer countByCode(String codpro) {

        Integer count = 0;

        if(database.isOpen()) {

            Cursor mCursor = database.query("da_mov", columns, "promo = ? AND flgprov = ? AND codpro = ?", new String[]{"0", "0", codpro}, null, null, null, null);

            if (mCursor.moveToFirst()) {
                // getCount gives the total rows of the result; moveToFirst only guards the empty
                // case.
                count = mCursor.getCount();
            }

            mCursor.close();
        }

        return count;
    }

    // recupera i valori per range di date
    public ArrayList<Movimenti> getByDateRange(String dataini, String datafin) {

        ArrayList<Movimenti> mList = new ArrayList<>();

        Cursor mCursor = database.query("da_mov", columns,
                "flgprov = ? AND flgsys = ? AND tipo = ? AND (lrdacc <> ? OR lrdadd <> ? OR linea <> ?) AND datamov >= ? AND datamov <= ?", new String[] {"0","0","", "0.0", "0.0", "", dataini, datafin}, null, null, "datamov DESC, oramov DESC");

        if (mCursor.moveToFirst())
        {
            while(!mCursor.isAfterLast())
            {
                mList.add(fromCursor(mCursor));
                mCursor.moveToNext();
            }
        }

        mCursor.close();

        return mList;
    }

    // ottieni per seriale
    public Movimenti getBySerial(String serial) {

        Movimenti movement = new Movimenti();

        if(database.isOpen()) {

            Cursor mCursor = database.query("da_mov", columns, "serial = ?", new String[]{serial}, null, null, null);

            if (mCursor.moveToFirst()) {
                movement = fromCursor(mCursor);
            }

            mCursor.close();
        }

        return movement;

    }

    // ottieni per UUID
    public Movimenti getByUuid(String uuid) {

        Movimenti movement = new Movimenti();

        if(database.isOpen()) {

            Cursor mCursor = database.query("da_mov", columns, "uuid = ?", new String[]{uuid}, null, null, null);

            if (mCursor.moveToFirst()) {
                movement = fromCursor(mCursor);
            }

            mCursor.close();
        }

        return movement;

    }
}

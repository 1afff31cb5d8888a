/*
 * Connects the device to a remote form-posting gateway for account, sync, lookup and payment
 * actions, and keeps the local movement records and encrypted preferences in step with the
 * gateway's replies. A call enters at sendRequest, which picks the action variant and the URL,
 * then loops over postRequest. postRequest builds form fields from preferences and the caller's
 * Bundle, calls buildPdata and buildTotals for the batch actions, and posts through HttpPoster.
 * handleResponse parses the JSON reply, stores its Parameters block in preferences, applies data
 * through importMovements and storeServerData, and reports to the ResultReceiver via sendResult.
 * The movements list is shared state: buildPdata fills it before the post, and handleResponse
 * reads those same records after a successful SyncroOut.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Debug;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;

import com.fentetro.bapp.MyApplication;
import com.fentetro.bapp.R;
import com.fentetro.bapp.classes.Movimenti;
import com.fentetro.bapp.classes.User;
import com.fentetro.bapp.main.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceGateway {

    public static final String TAG = ServiceGateway.class.getSimpleName();
    /**
     * Used for preferences, resources, private files and the database helper; its application
     * context must be a MyApplication, because getPreferences casts it.
     */
    public Context context;
    /**
     * Records of the current outgoing batch. postRequest clears it, buildPdata fills and marks it,
     * and handleResponse walks it after SyncroOut and reloads it with the mode-6 rows after
     * syncMovements.
     */
    public List<Movimenti> movements = new ArrayList<>();
    /**
     * Null until the first syncMovements reply. handleResponse sets it to false before
     * importMovements, which sets it to true only when the reply carries at least one record.
     */
    public Boolean recordsLoaded;
    /**
     * Sent as pCodApp. It is read here, read again at each sendRequest, and then replaced by a
     * codapp entry in the request Bundle when one is given.
     */
    public String appCode;
    public String pending = "";
    /**
     * Set from the listener entry of a request Bundle and kept afterwards. Later requests without
     * a listener, including the follow-ups started in importMovements, therefore report to the
     * same receiver. While it is null, sendResult delivers nothing.
     */
    public ResultReceiver receiver;

    /**
     * Loads the stored app code once; sendRequest reloads it before every request.
     */
    public ServiceGateway(Context context) {
        this.context = context;
        appCode = getPreferences().getString("codapp", "YOUR_APP_CODE");
    }

    /**
     * Builds the form for one action and posts it. Returns the raw reply text, or "" when the
     * action is unknown, when the work id repeats, or when the post throws. Common fields are
     * added first; the switch then adds the fields for the action and adjusts the timeout, which
     * goes to HttpPoster.postForm unchanged. currentRetry is only forwarded as pRetry.
     */
    public final String postRequest(final String action, String url, Bundle bundle, int currentRetry) {
        String result = "";

        // Default timeout. Short lookups lower it to 5 or 10. Sync, validation and online
        // transactions raise it to 60, 90, or the pot_timeout value.
        int timeout = 30;
        ContentValues params = new ContentValues();
        params.put("pTipAction", action);
        params.put("pCodApp", appCode);
        String lang = getPreferences().getString("language", Locale.getDefault().toString());
        params.put("txtLang", lang);
        params.put("txtLogin", getPreferences().getString("email", ""));
        params.put("txtDevice", getPreferences().getString("myIMEI", ""));
        params.put("pRetry", currentRetry);
        // An int plus a String gives string concatenation: mode 1 with the default typeSyncro " "
        // produces "1 ".
        params.put("pNote", getPreferences().getInt("mode", 0) + getPreferences().getString("typeSyncro", " "));

        switch (action) {
            case "Init":
            case "Init0":
            case "putUserData":
            case "Init1":
                // All four identity actions send the stored user id, which is "" until a first
                // activation stores pUserId.
                params.put("pUserId", getPreferences().getString("pUserId", ""));

                // A User object in the class entry takes precedence. Otherwise the profile comes
                // from the preference keys that importMovements fills from a Settings block.
                if (bundle.getSerializable("class") != null) {
                    User user = (User) bundle.getSerializable("class");
                    Log.d("SAMPLEAPP", ":::::::::::::::::::::::: Surname :: so user is modified " + user.getSurName());
                    params.put("txtName", user.getFirstName());
                    params.put("txtSurname", user.getSurName());
                    params.put("txtAddress", user.getAddress());
                    params.put("txtCap", user.getCAP());
                    params.put("txtCity", user.getCity());
                    params.put("txtNation", user.getCountry());
                    params.put("Sex", user.getSex());
                    params.put("bornDate", user.getBornDate());
                    params.put("txtPhone", user.getPhone());
                    params.put("txtCell", user.getPhone());
                    params.put("txtEmail", user.getEmail());
                } else {
                    params.put("txtName", getPreferences().getString("name", ""));
                    params.put("txtSurname", getPreferences().getString("surname", ""));
                    params.put("txtAddress", getPreferences().getString("address", ""));
                    params.put("txtCivicNum", getPreferences().getString("civicnum", ""));
                    params.put("txtCap", getPreferences().getString("zipcode", ""));
                    params.put("txtCity", getPreferences().getString("city", ""));
                    params.put("txtNation", getPreferences().getString("country", ""));
                    params.put("Sex", getPreferences().getString("sex", ""));
                    params.put("bornDate", getPreferences().getString("borndate", ""));
                    params.put("txtPhone", getPreferences().getString("phone", ""));
                    params.put("txtCell", getPreferences().getString("mobile", ""));
                    params.put("txtEmail", getPreferences().getString("email", ""));
                }

                // The registration ids are read from the separate MyPrefsSettings file, not from
                // the encrypted preferences used everywhere else. A missing key is sent as "".
                SharedPreferences prefs = context.getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
                String regId = prefs.getString("regid", "");
                String regIdToMany = prefs.getString("regid_toMany", "");
                params.put("pRegId", regId);
                params.put("pRegIdError", regIdToMany);
                params.put("pBattery", getPreferences().getString("battery", ""));
                timeout = 30;
                break;
            case "Recover":
            case "Recover0":
            case "CheckConn":
            case "CheckConn0":
                // The Recover and CheckConn variants add only the selected device, which is ""
                // when devData is absent.
                if (bundle.getString("devData") != null)
                    params.put("txtDeviceSel", bundle.getString("devData"));
                else
                    params.put("txtDeviceSel", "");
                break;
            case "Validate0":
            case "Validate":
                // Validation has the longest fixed timeout. The code from recoverCode is sent
                // under the field name validate.
                timeout = 90;
                params.put("validate", bundle.getString("recoverCode"));
                if (bundle.getString("devData") != null)
                    params.put("txtDeviceSel", bundle.getString("devData"));
                else
                    params.put("txtDeviceSel", "");
                break;
            case "putPrivacy":
                timeout = 10;
                params.put("pUserId", getPreferences().getString("pUserId", ""));
                // Each CheckT flag is 1 when storeServerData saved a non-empty t1, t2 or t3 text
                // from a Documents block, so the flags follow the last Documents reply received.
                if (getPreferences().getBoolean("condvend", false)) params.put("CheckCondVen", "1");
                else params.put("CheckCondVen", "0");
                if (!getPreferences().getString("t1", "").equals(""))
                    params.put("CheckT1", "1");
                else params.put("CheckT1", "0");
                if (!getPreferences().getString("t2", "").equals(""))
                    params.put("CheckT2", "1");
                else params.put("CheckT2", "0");
                if (!getPreferences().getString("t3", "").equals(""))
                    params.put("CheckT3", "1");
                else params.put("CheckT3", "0");
                break;
            case "SyncroOut":
            case "SyncroInOk":
            case "SyncroInKo":
            case "SyncroIn":
            case "getOnlineCredit":
            case "syncMovements":
            case "putOnlineTransaction":
            case "getClientToken":
            case "getAdyenToken":
            case "CheckoutAdyen":
            case "getVault":
            case "deleteVault":
            case "checkOut":
            case "Search":
                params.put("pUserId", getPreferences().getString("pUserId", ""));
                // idTrans defaults to "", so every action in this group carries the field.
                params.put("idTrans", bundle.getString("idTrans", ""));

                if (action.equals("getAdyenToken")) {
                    params.put("txtAmount", bundle.getString("amount"));
                    params.put("uuid", bundle.getString("nonce"));
                }

                // movements is cleared before buildPdata fills it. After a successful SyncroOut,
                // handleResponse marks exactly the records held in that list.
                if (action.equals("SyncroOut") || action.equals("SyncroInOk") || action.equals("syncMovements")) {
                    timeout = 60;
                    movements.clear();
                    params.put("pData", buildPdata(action, false, null));
                }

                // The caller's Movimenti is the only record posted, because buildPdata appends it
                // to the list just cleared. A pot_timeout below 100 falls back to 700: 0 gives
                // 700, while 150 stays 150.
                if (action.equals("putOnlineTransaction")) {
                    movements.clear();
                    Movimenti item = (Movimenti) bundle.getSerializable("class");
                    params.put("pData", buildPdata(action, true, item));
                    timeout = getPreferences().getInt("pot_timeout", 0);
                    if (timeout < 100)
                        timeout = 700;
                }
                if (action.equals("getOnlineCredit")) {
                    // Online credit is a quick lookup and gets the shortest timeout in the switch.
                    timeout = 5;
                }

                if (action.equals("SyncroOut") || action.equals("SyncroInOk") ||
                        action.equals("SyncroIn") || action.equals("syncMovements")) {
                    // pTot carries the local balance text from buildTotals. SyncroIn sends totals
                    // without pData, and SyncroInOk sends pData without totals.
                    params.put("pTot", buildTotals());
                }

                // Search and checkOut add the last position held in MainActivity's static fields,
                // converted to text by string concatenation.
                if (action.equals("Search") || action.equals("checkOut") ||
                        action.equals("setefiInitialize") || action.equals("axerveInitialize")) {
                    params.put("pLat", "" + MainActivity.latitude);
                    params.put("pLon", "" + MainActivity.longitude);
                }

                // checkOut generates a fresh random uuid for each post and sends the token
                // separately. The other checkout action sends the caller's token as the uuid.
                if (action.equals("checkOut") || action.equals("CheckoutAdyen")) {
                    params.put("txtAmount", bundle.getString("amount"));
                    params.put("txtNonce", bundle.getString("nonce"));
                    params.put("txtSave", bundle.getInt("save", 0));
                    params.put("txtDeviceData", bundle.getString("devData", ""));
                    if (action.equals("CheckoutAdyen"))
                        params.put("uuid", bundle.getString("token"));
                    else {
                        params.put("uuid", UUID.randomUUID().toString());
                        params.put("txtToken", bundle.getString("token", ""));
                    }
                }

                // getVault leaves the case here with only the group's common fields.
                if (action.equals("getVault"))
                    break;

                if (action.equals("deleteVault"))
                    params.put("txtToken", bundle.getString("token", ""));

                break;

            case "setefiInitialize":
            case "satispayInitialize":
            case "setefiTokenCheckout":
            case "satispayTokenCheckout":
            case "axerveInitialize":
            case "paygateInitialize":
                // In this group txtPwd is sent empty, and every post gets a new random uuid.
                params.put("pUserId", getPreferences().getString("pUserId", ""));
                params.put("txtPwd", "");
                params.put("txtAmount", bundle.getString("amount"));

                // The token goes out for the two token checkouts. For the initialize action named
                // in this condition it goes out only when the Bundle holds a non-empty token.
                // Every other case sends the save flag instead, which defaults to 0.
                if (action.equals("setefiTokenCheckout") || action.equals("satispayTokenCheckout") || (action.equals("axerveInitialize") && !bundle.getString("token", "").equals("")))
                    params.put("txtToken", bundle.getString("token", ""));
                else
                    params.put("txtSave", bundle.getInt("save", 0));

                if (action.equals("setefiInitialize") && getPreferences().getBoolean("paypal_onbuy", false)) {
                    params.put("pPayType", getPreferences().getString("paypal_enable", ""));
                }

                params.put("uuid", UUID.randomUUID().toString());

                break;

            case "Allergens":
            case "Ingredients":
                // Both lookups send only the Bundle's type entry, as machine, which is "" when
                // absent.
                params.put("machine", bundle.getString("type", ""));
                break;

            case "changeDeviceId":
                params.put("pUserId", getPreferences().getString("pUserId", ""));
                // The new device id is read from the newIMEI preference, so it has to be stored
                // before this action is requested.
                params.put("txtDeviceNew", getPreferences().getString("newIMEI", ""));
                timeout = 30;
                break;

            case "getGuide":
            case "getPrivacy":
                timeout = 10;
                params.put("pUserId", getPreferences().getString("pUserId", ""));
                break;

            default:
                return result;
        }

        // a repeated work id is not sent again, and answers as an empty reply
        if (bundle.getString("work") != null && bundle.getString("work").length() > 0) {
            // The work id is saved before the post. A retry from sendRequest with the same Bundle
            // finds it equal and returns "" without posting again.
            if (!getPreferences().getString("wrk", "").equals(bundle.getString("work")))
                getPreferences().edit().putString("wrk", bundle.getString("work")).apply();
            else
                return result;
        }

        try {
            // Any exception from the post is logged and leaves result at "". sendRequest counts
            // that as an empty reply.
            result = HttpPoster.postForm(url, params, timeout, context, bundle.getString("work"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception " + e.getMessage());
        }

        Log.d(TAG, "Response length: " + (result != null ? result.length() : 0));

        return result;
    }

    /**
     * Returns JSON text holding one Movimenti block with Count, Action, force and a Record array.
     * Every record it writes is marked in the database with flgsync 2 and the batch time, then
     * re-signed. When add is true, the given record is appended to movements instead of rows being
     * loaded. A JSONException gives "", but the database is still closed.
     */
    public final String buildPdata(String action, Boolean add, Movimenti movimenti) {
        String out = "";

        // The database is opened here and closed before the method returns.
        DatabaseManager.initialize(new MovementDatabaseHelper(context.getApplicationContext()));
        DatabaseManager.getInstance().openDatabase("createPdata");

        // force holds Parameters entry 14 from the last successful reply. With 0, syncMovements
        // selects mode 6 and the other batches select mode 1; any other value selects mode 0 for
        // all of them.
        Integer force = getPreferences().getInt("force", 0);

        if (action.equals("syncMovements")) {
            if (force == 0) {
                movements = DatabaseManager.getInstance().getByMode(6);
            } else {
                movements = DatabaseManager.getInstance().getByMode(0);
            }
        } else if (add) {
            movements.add(movimenti);
        } else if (force == 0) {
            movements = DatabaseManager.getInstance().getByMode(1);
        } else {
            movements = DatabaseManager.getInstance().getByMode(0);
        }
        JSONObject jsonObject;
        JSONObject movementsBlock;
        JSONArray records;

        try {
            jsonObject = new JSONObject();
            movementsBlock = new JSONObject();
            records = new JSONArray();

            movementsBlock.put("Count", movements.size());
            movementsBlock.put("Action", action);
            movementsBlock.put("force", force);
            // One timestamp is shared by every record in this batch.
            String datasync = DateFormats.timestampFormat.format(new Date());

            for (Movimenti rec : new ArrayList<>(movements)) {
                JSONObject item = new JSONObject();

                // The full form is used when the record has no transaction id, or carries an idmac
                // or btname, and for every record of syncMovements. Inside the full form,
                // putOnlineTransaction leaves out id and serial.
                if (rec.getIdTrans().equals("") || !rec.getIdmac().equals("") || !rec.getBtname().equals("") || action.equals("syncMovements")) {
                    if (!action.equals("putOnlineTransaction")) {
                        item.put("id", rec.getId());
                        item.put("serial", rec.getSerial());
                    }
                    // Under syncMovements, a record without a uuid gets one and is saved before it
                    // is written out, so the payload's uuid matches the stored row.
                    // importMovements later uses that uuid to find the row again.
                    if (rec.getUuid().equals("") && action.equals("syncMovements")) {
                        try {
                            rec.setUuid(UUID.randomUUID().toString());
                            rec.setCheck(CryptoUtil.sign(rec.getId() + rec.toString(), "YOUR_CHECK_KEY"));
                            DatabaseManager.getInstance().update(rec);
                        } catch (Exception e) {
                            Log.d("ClsSincro", "Crypto: " + e);
                        }
                    }
                    item.put("uuid", rec.getUuid());
                    item.put("idcoges", rec.getIdcoges());
                    item.put("datamov", rec.getDatamov());
                    item.put("oramov", rec.getOramov());
                    item.put("caumov", rec.getCaumov());
                    item.put("btname", rec.getBtname());
                    item.put("idmac", rec.getIdmac());
                    item.put("itemnum", rec.getItemNum());
                    item.put("impacc", rec.getImpacc());
                    item.put("lrdacc", rec.getLrdacc());
                    item.put("impadd", rec.getImpadd());
                    item.put("lrdadd", rec.getLrdadd());
                    item.put("nota", rec.getNota());
                    item.put("lat", rec.getLat());
                    item.put("lon", rec.getLon());
                    item.put("flgsync", rec.getFlgsync());
                    item.put("datasync", rec.getDatasync());
                    item.put("flgshow", rec.getFlgshow());
                    item.put("flgread", rec.getFlgread());
                    item.put("flgsys", rec.getFlgsys());
                    item.put("idtrans", rec.getIdTrans());
                    item.put("idpaypal", rec.getIdPaypal());
                    item.put("feedbck", rec.getFeedbck());
                    item.put("flgprov", rec.getFlgprov());
                    item.put("codsco", rec.getCodsco());
                    item.put("codpro", rec.getCodpro());
                    item.put("network", rec.getNetwork());
                    item.put("simul", rec.getSimul());
                    item.put("datautc", rec.getDatautc());
                    item.put("radius", rec.getPrrad());
                    // status is the online preference, from Parameters entry 34, as text; it is
                    // the same for every record.
                    item.put("status", getPreferences().getInt("online", 0) + "");
                } else {
                    // records of a pending transaction are sent in short form
                    item.put("id", rec.getId());
                    item.put("serial", rec.getSerial());
                    item.put("uuid", rec.getUuid());
                    item.put("idtrans", rec.getIdTrans());
                }

                records.put(item);

                // Marking happens after the item is built, so the payload carries the old flgsync
                // and datasync values while the row receives 2 and the batch time. If signing
                // throws, the row is not updated, but the item stays in the payload.
                rec.setFlgsync(2);
                rec.setDatasync(datasync);
                try {
                    rec.setCheck(CryptoUtil.sign(rec.getId() + rec.toString(), "YOUR_CHECK_KEY"));
                    DatabaseManager.getInstance().update(rec);
                } catch (Exception e) {
                    Log.d("ClsSincro", "Crypto: " + e);
                }
            }
            movementsBlock.put("Record", records);
            jsonObject.put("Movimenti", movementsBlock);

            out = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DatabaseManager.getInstance().closeDatabase();
        return out;
    }

    /**
     * Opens the database, returns getBalance(true) as its toString text, and closes the database;
     * postRequest sends the result as pTot.
     */
    public final String buildTotals() {
        String out = "";
        DatabaseManager.initialize(new MovementDatabaseHelper(context.getApplicationContext()));
        DatabaseManager.getInstance().openDatabase("createPtot");

        Format fmt = UiUtils.decimalFormatFor(getPreferences().getInt("decimali", 2));

        out = fmt.format(DatabaseManager.getInstance().getBalance(true));
        out = DatabaseManager.getInstance().getBalance(true).toString();
        DatabaseManager.getInstance().closeDatabase();
        return out;
    }

    /**
     * Parses a reply, applies it, reports to the receiver, and returns whether Result.Status was
     * OK. A reply that is not JSON, or has no Result, is reported as cancelled and returns false.
     * Otherwise the Parameters block goes into preferences, the mode check may clear the database,
     * and a branch for each action decides what is stored and sent. Successful actions without a
     * branch of their own, and branches that do not return, reach the plain OK at the end.
     */
    public final Boolean handleResponse(String action, String caller, String response) {
        Boolean result = false;

        Log.d(TAG, action);

        String message = "", response_action = "", idTrans = "", userId = "";
        JSONObject resultObject;
        JSONObject Parameters;
        JSONObject jObj;

        try {
            jObj = new JSONObject(response);

            if (jObj.has("Result")) {
                resultObject = jObj.getJSONObject("Result");
                // Only the exact text OK counts as success; a missing Status yields "" and so
                // false.
                result = resultObject.optString("Status").equals("OK");
            } else {
                // Here the raw reply text itself becomes the message.
                sendResult(Activity.RESULT_CANCELED, response, null, null);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(Activity.RESULT_CANCELED, context.getResources().getString(R.string.ko_error), null, null);
            return false;
        }

        try {
            message = resultObject.optString("Message");
            response_action = resultObject.optString("Action");
            // A failed status is reported here, but processing still reaches the mode check below.
            // Every action branch after that requires success.
            if (!result)
                sendResult(Activity.RESULT_CANCELED, message, null, null);

            // The Parameters block is applied only on success. Each numbered entry is written to
            // one preference key, with the default shown used when the entry is missing.
            if (jObj.has("Parameters") && result) {
                Parameters = jObj.getJSONObject("Parameters");

                // The user id is read as an int and then turned into text, so a missing entry
                // gives "0" rather than "".
                userId = Integer.toString(Parameters.optInt("01", 0));
                getPreferences().edit().putInt("type", Parameters.optInt("04", 0)).apply();
                idTrans = Parameters.optString("05", "");
                getPreferences().edit().putInt("mode", Parameters.optInt("06", 0)).apply();
                getPreferences().edit().putInt("maxcredit", Parameters.optInt("07", 0)).apply();
                getPreferences().edit().putInt("maxgg", Parameters.optInt("08", 1)).apply();
                getPreferences().edit().putString("valuta", Parameters.optString("09", "€")).apply();
                getPreferences().edit().putString("priceline", Parameters.optString("10", "02")).apply();
                // maxfeedback is redrawn only when it lies outside minDays to maxDays, where
                // maxDays is entry 12 plus 1. With entry 11 = 3 and entry 12 = 9 the range is 3 to
                // 10: a stored 10 stays, and a stored 12 becomes nextInt(7) + 3, a value from 3 to
                // 9.
                Integer minDays = Parameters.optInt("11", 0);
                Integer maxDays = Parameters.optInt("12", 0) + 1;
                if (getPreferences().getInt("maxfeedback", 10) < minDays || getPreferences().getInt("maxfeedback", 10) > maxDays) {
                    Random random = new Random();
                    getPreferences().edit().putInt("maxfeedback", random.nextInt(maxDays - minDays) + minDays).apply();
                }
                getPreferences().edit().putInt("maxsyncro", Parameters.optInt("13", 8)).apply();
                // force decides which rows buildPdata selects in later batches.
                getPreferences().edit().putInt("force", Parameters.optInt("14", 0)).apply();
                getPreferences().edit().putString("val_paypal", Parameters.optString("15", "EUR")).apply();
                getPreferences().edit().putString("sand_paypal", Parameters.optString("16", "")).apply();
                getPreferences().edit().putString("type_paypal", Parameters.optString("17", "D")).apply();
                getPreferences().edit().putString("prod_paypal", Parameters.optString("18", "")).apply();
                getPreferences().edit().putString("website", Parameters.optString("19", "www.sampleapp.example")).apply();
                getPreferences().edit().putInt("root_enable", Parameters.optInt("20", 0)).apply();
                getPreferences().edit().putString("appname", Parameters.optString("21", "SampleApp")).apply();
                getPreferences().edit().putString("socname", Parameters.optString("22", "")).apply();
                getPreferences().edit().putString("urlLogo", Parameters.optString("23", "")).apply();
                getPreferences().edit().putInt("decimali", Parameters.optInt("24", 2)).apply();
                getPreferences().edit().putString("tagliRic", Parameters.optString("25", "[{\"fee\":0.50,\"amount\":5},{\"fee\":0,\"amount\":10},{\"fee\":0,\"amount\":20}]")).apply();
                getPreferences().edit().putString("type_braintree", Parameters.optString("26", "D")).apply();
                getPreferences().edit().putString("iso_braintree", Parameters.optString("29", "")).apply();
                getPreferences().edit().putString("idCoges2", Parameters.optString("02", "")).apply();
                getPreferences().edit().putString("pwdAuth2", Parameters.optString("03", "")).apply();
                getPreferences().edit().putString("idCoges1", Parameters.optString("30", "")).apply();
                getPreferences().edit().putString("pwdAuth1", Parameters.optString("31", "")).apply();
                getPreferences().edit().putString("idCoges3", Parameters.optString("32", "")).apply();
                getPreferences().edit().putString("pwdAuth3", Parameters.optString("33", "")).apply();
                getPreferences().edit().putInt("online", Parameters.optInt("34", 0)).apply();
                getPreferences().edit().putString("refund_vend", Parameters.optString("35", "")).apply();
                getPreferences().edit().putString("refund_rev", Parameters.optString("36", "")).apply();
                // Entry 40 arrives in seconds and is stored in milliseconds: the default 60
                // becomes 60000.
                getPreferences().edit().putInt("connTimeout", Parameters.optInt("40", 60) * 1000).apply();
                getPreferences().edit().putString("currentTheme", Parameters.optString("41", "")).apply();
                getPreferences().edit().putInt("compact", Parameters.optInt("42", 0)).apply();
                getPreferences().edit().putInt("movsync", Parameters.optInt("43", 0)).apply();
                // pot_timeout feeds the putOnlineTransaction timeout in postRequest, where values
                // under 100 fall back to 700.
                getPreferences().edit().putInt("pot_timeout", Parameters.optInt("44", 0)).apply();
                getPreferences().edit().putString("causal", Parameters.optString("60", "")).apply();
                getPreferences().edit().putString("type_satispay", Parameters.optString("70", "D")).apply();
                getPreferences().edit().putString("type_setefi", Parameters.optString("71", "D")).apply();
                getPreferences().edit().putString("type_paygate", Parameters.optString("72", "D")).apply();
                getPreferences().edit().putString("type_nexi", Parameters.optString("73", "D")).apply();
                getPreferences().edit().putString("enable_adyen", Parameters.optString("74", "")).apply();
                getPreferences().edit().putString("paypal_enable", Parameters.optString("75", "")).apply();
                getPreferences().edit().putString("type_axerve", Parameters.optString("76", "D")).apply();
                getPreferences().edit().putInt("tokenization", Parameters.optInt("80", 0)).apply();
                getPreferences().edit().putString("nexi_alias", Parameters.optString("81", "")).apply();
                getPreferences().edit().putString("nexi_key", Parameters.optString("82", "")).apply();
                getPreferences().edit().putString("des_adyen", Parameters.optString("82", "")).apply();
                getPreferences().edit().putString("des_braintree", Parameters.optString("83", "")).apply();
                getPreferences().edit().putString("des_nexi", Parameters.optString("84", "")).apply();
                getPreferences().edit().putString("des_setefi", Parameters.optString("85", "")).apply();
                getPreferences().edit().putString("des_satispay", Parameters.optString("86", "")).apply();
                getPreferences().edit().putString("des_paygate", Parameters.optString("87", "")).apply();
                getPreferences().edit().putString("des_paypal", Parameters.optString("88", "")).apply();
                getPreferences().edit().putString("des_axerve", Parameters.optString("89", "")).apply();

                if (!Debug.isDebuggerConnected()) getPreferences().edit().putString("enable_adyen", "D").apply();
                String idmac = getPreferences().getString("myIMEI", "");
                // When DeviceChecker.check and DateFormats.enabled both hold, the mode and
                // maxsyncro values just stored are replaced by 0 and 2.
                if (DeviceChecker.check(context, idmac) && DateFormats.enabled) {
                    getPreferences().edit().putInt("mode", 0).apply();
                }
                if (DeviceChecker.check(context, idmac) && DateFormats.enabled) {
                    getPreferences().edit().putInt("maxsyncro", 2).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendResult(Activity.RESULT_CANCELED, context.getResources().getString(R.string.ko_error), null, null);
            return result;
        }

        // The stored mode, which may just have been set from entry 06, is checked for every action
        // and whatever the status. At 2, every movement row is deleted, an empty cancelled result
        // is sent, and no action branch runs.
        if (getPreferences().getInt("mode", 0) == 2) {
            DatabaseManager.initialize(new MovementDatabaseHelper(context.getApplicationContext()));
            DatabaseManager.getInstance().openDatabase("elaborateResponse");
            DatabaseManager.getInstance().deleteAll();
            DatabaseManager.getInstance().closeDatabase();
            sendResult(Activity.RESULT_CANCELED, "", null, null);
            return result;
        }

        // Every path through this block returns, so these actions never reach the later branches.
        if ((action.equals("Init") || action.equals("Init0") || action.equals("putUserData") || action.equals("Init1") || action.equals("Validate0") || action.equals("Validate")) && result) {

            if (action.equals("Init") || action.equals("Init0") || action.equals("putUserData")) {
                // Clearing dainviare makes sendRequest send the next Init as Init instead of
                // turning it into putUserData.
                getPreferences().edit().putInt("dainviare", 0).apply();
            }

            if (action.equals("Init1")) {
                // appCode may be the codapp passed in the request Bundle, and here it is saved to
                // preferences.
                getPreferences().edit().putString("codapp", appCode).apply();

                DatabaseManager.initialize(new MovementDatabaseHelper(context.getApplicationContext()));
                DatabaseManager.getInstance().openDatabase("elaborateResponse INIT");
                // Every mode-0 row is reset to flgsync 0 with serial and idTrans set to "", then
                // re-signed and updated.
                ArrayList<Movimenti> movimentiTemp = DatabaseManager.getInstance().getByMode(0);
                for (int i = 0; i < movimentiTemp.size(); i++) {
                    Movimenti record = movimentiTemp.get(i);
                    try {
                        record.setFlgsync(0);
                        record.setSerial("");
                        record.setIdTrans(""); //azzera transazione
                        record.setCheck(CryptoUtil.sign(record.getId() + record.toString(), "YOUR_CHECK_KEY"));
                        boolean res = DatabaseManager.getInstance().update(record);
                        Log.d("ClsSincronizza", "Init1 upd: " + res);
                    } catch (Exception e) {
                        Log.d("ClsSincronizza", "Crypto: " + e);
                    }
                }
                DatabaseManager.getInstance().closeDatabase();

                sendResult(Activity.RESULT_OK, message, null, null);
                return true;
            }

            // Runs on a first activation, when no user id is stored yet, and on every validation.
            // The user id is stored and the movements imported only when there are no mode-0 rows.
            // Without a Parameters block, userId stays "", and the activation reports
            // activate_fail even if the import succeeded.
            if (!getPreferences().contains("pUserId") || action.equals("Validate0") || action.equals("Validate")) {
                DatabaseManager.initialize(new MovementDatabaseHelper(context.getApplicationContext()));
                DatabaseManager.getInstance().openDatabase("elaborateResponse pUserId");
                Integer pending = DatabaseManager.getInstance().getByMode(0).size();
                DatabaseManager.getInstance().closeDatabase();

                boolean res = true;
                if (pending == 0) {
                    getPreferences().edit().putString("pUserId", userId).apply();
                    if (response.length() > 0) {
                        // For validations, importMovements also sends the follow-up request once
                        // records have been processed.
                        res = importMovements(response, appCode, idTrans, response_action, caller);
                    }
                }
                if (res && userId.length() > 0) {
                    sendResult(Activity.RESULT_OK, message, null, null);
                } else {
                    sendResult(Activity.RESULT_CANCELED, context.getResources().getString(R.string.activate_fail), null, null);
                }
                return result;
            }

            // An Init variant after activation stores only the documents, consent, clock and guide
            // data; no movements are imported.
            if (action.equals("Init") || action.equals("Init0") || action.equals("putUserData")) {
                try {
                    JSONObject object = new JSONObject(response);
                    storeServerData(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (action.equals("Init") || action.equals("Init0") || action.equals("putUserData")) {
                sendResult(Activity.RESULT_OK, message, null, action);
                return result;
            }
        }

        // Marks the records held in movements with flgsync 1, a new timestamp and an empty
        // transaction, re-signing each one. The method then ends in the plain OK.
        if (action.equals("SyncroOut") && result) {

            String datasync = DateFormats.timestampFormat.format(new Date());

            DatabaseManager.initialize(new MovementDatabaseHelper(context.getApplicationContext()));
            DatabaseManager.getInstance().openDatabase("elaborateResponse SyncroOut");
            for (Movimenti record : movements) {
                try {
                    record.setFlgsync(1);
                    record.setDatasync(datasync);
                    record.setIdTrans(""); //azzera transazione
                    record.setCheck(CryptoUtil.sign(record.getId() + record.toString(), "YOUR_CHECK_KEY"));
                    boolean res = DatabaseManager.getInstance().update(record);
                    Log.d("ClsSincro", "SyncroOut upd: " + res);
                } catch (Exception e) {
                    Log.d("ClsSincro", "Crypto: " + e);
                }
            }
            DatabaseManager.getInstance().closeDatabase();

        } else if (action.equals("syncMovements") && result) {
            if (response.length() > 0) {

                // compact is read before the import because importMovements resets it to 0 after a
                // compact rebuild. The receiver gets the value that applied to this sync.
                Integer compact = getPreferences().getInt("compact", 0);
                recordsLoaded = false;
                importMovements(response, appCode, idTrans, response_action, caller);
                DatabaseManager.initialize(new MovementDatabaseHelper(context.getApplicationContext()));
                DatabaseManager.getInstance().openDatabase("elaborateResponse SyncroMov");
                // movements is reloaded with the mode-6 rows. The response is "1" only when such
                // rows exist and the reply carried records; otherwise it is "".
                movements = DatabaseManager.getInstance().getByMode(6);
                DatabaseManager.getInstance().closeDatabase();

                Bundle bundle = new Bundle();
                bundle.putInt("compact", compact);

                if (movements.size() > 0 && recordsLoaded)
                    sendResult(Activity.RESULT_OK, message, bundle, "1");
                else
                    sendResult(Activity.RESULT_OK, message, bundle, "");
                // The event is posted as sticky on the default EventBus, so a subscriber that
                // registers later still receives it.
                EventBus.getDefault().postSticky(new SyncEvent());
                return result;
            }
        } else if (action.equals("SyncroIn") && result) {
            // The import sends its own follow-up request, and this branch then ends in the plain
            // OK.
            if (response.length() > 0) {
                importMovements(response, appCode, idTrans, response_action, caller);
            }
        } else if (action.equals("changeDeviceId") && result) {
            // When the reply carries records, the import empties the movement table before saving
            // them. The result sent depends only on the import's outcome.
            if (response.length() > 0) {
                if (importMovements(response, appCode, idTrans, response_action, caller))
                    sendResult(Activity.RESULT_OK, message, null, null);
                else
                    sendResult(Activity.RESULT_CANCELED, context.getResources().getString(R.string.activate_fail), null, null);
                return result;
            }
        } else if ((action.equals("Recover") || action.equals("Recover0")) && result) {
            sendResult(Activity.RESULT_OK, message, null, null);
            return result;
        } else if ((action.equals("getGuide") || action.equals("getPrivacy")) && result) {
            try {
                JSONObject object = new JSONObject(response);
                storeServerData(object);
                sendResult(Activity.RESULT_OK, message, null, null);

            } catch (JSONException e) {
                e.printStackTrace();
                sendResult(Activity.RESULT_CANCELED, e.toString(), null, null);
            }
            return result;
        } else if ((action.equals("CheckConn") || action.equals("CheckConn0")) && result) {
            // loginStatus stays 0 when Login or its loginStatus is missing, and 0 is reported as
            // cancelled; any other value is OK. The status text goes back as the response, and any
            // Devices array goes into the bundle as JSON text.
            int loginStatus = 0;
            Bundle extras = new Bundle();
            try {
                JSONObject object = new JSONObject(response);
                if (object.has("Login")) {
                    JSONObject login = object.getJSONObject("Login");
                    loginStatus = login.optInt("loginStatus", 0);
                    if (login.has("Devices")) {
                        extras.putString("Devices", login.getJSONArray("Devices").toString());
                    }
                }
                storeServerData(object);
            } catch (JSONException e) {
                e.printStackTrace();
                sendResult(Activity.RESULT_CANCELED, e.toString(), null, null);
                return result;
            }

            if (loginStatus == 0)
                sendResult(Activity.RESULT_CANCELED, null, extras, String.valueOf(loginStatus));
            else
                sendResult(Activity.RESULT_OK, null, extras, String.valueOf(loginStatus));

            return result;
        } else if (action.equals("Search") && result) {
            JSONObject machines;
            JSONArray JMach;
            // Each machine becomes a MapMarker, with missing coordinates set to 0 and missing
            // texts to "". A reply without aroundMe or Machines still sends OK with an empty list.
            ArrayList<MapMarker> coordinate = new ArrayList<>();
            coordinate.clear();
            JSONObject item;
            try {
                JSONObject object = new JSONObject(response);
                if (object.has("aroundMe")) {
                    machines = object.getJSONObject("aroundMe");
                    if (machines.has("Machines")) {
                        JMach = machines.getJSONArray("Machines");
                        Log.d("doInBackground", "*****JARRAY*****" + JMach.length() + " count ");
                        for (int i = 0; i < JMach.length(); i++) {
                            item = JMach.getJSONObject(i);
                            coordinate.add(new MapMarker(item.optDouble("lat", 0), item.optDouble("lon", 0),
                                    item.optString("title", ""), item.optString("snip", ""), item.optInt("dist", 0))
                            );
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendResult(Activity.RESULT_CANCELED, e.toString(), null, null);
                return result;
            }

            Bundle extras = new Bundle();
            extras.putSerializable("Coordinate", coordinate);
            sendResult(Activity.RESULT_OK, message, extras, null);

            return result;
        } else if (action.equals("getClientToken") && result) {
            // A missing block or token leaves null here, and sendResult then leaves out the
            // response entry.
            String token = null;

            try {
                JSONObject object = new JSONObject(response);
                if (object.has("Paypal")) {
                    JSONObject paypal = object.getJSONObject("Paypal");
                    token = paypal.optString("token", null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendResult(Activity.RESULT_CANCELED, e.toString(), null, null);
                return result;
            }

            sendResult(Activity.RESULT_OK, message, null, token);

            return result;
        } else if (action.equals("getAdyenToken") && result) {
            // The response is the whole block as JSON text, or "" when the reply has none.
            String token = "";

            try {
                JSONObject object = new JSONObject(response);

                if (object.has("Adyen")) {
                    JSONObject adyen = object.getJSONObject("Adyen");
                    token = adyen.optString("paylist", null);
                    token = adyen.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendResult(Activity.RESULT_CANCELED, e.toString(), null, "");
                return result;
            }

            sendResult(Activity.RESULT_OK, message, null, token);

            return result;
        } else if (action.equals("checkOut") && result) {
            // Movements in the reply are imported only when movsync and type are both 0. Passing
            // SyncroIn as the action makes the import send the SyncroInOk or SyncroInKo follow-up.
            if (response.length() > 0) {
                if (getPreferences().getInt("movsync", 0) == 0) {
                    if (getPreferences().getInt("type", 0) == 0) {
                        importMovements(response, appCode, idTrans, "SyncroIn", caller);
                    }
                }
                sendResult(Activity.RESULT_OK, message, null, null);
            }

            return result;
        } else if (action.equals("CheckoutAdyen") && result) {
            // paylist is the block as JSON text, or null, in which case the response entry is left
            // out. The message is not passed on.
            String paylist;

            try {
                JSONObject object = new JSONObject(response);

                if (object.has("Adyen")) {
                    JSONObject adyen = object.getJSONObject("Adyen");
                    paylist = adyen.toString();
                } else {
                    paylist = null;
                }

                if (object.has("Movimenti")) {
                    if (getPreferences().getInt("movsync", 0) == 0) {
                        if (getPreferences().getInt("type", 0) == 0) {
                            importMovements(response, appCode, idTrans, "SyncroIn", caller);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendResult(Activity.RESULT_CANCELED, e.toString(), null, null);
                return result;
            }

            sendResult(Activity.RESULT_OK, null, null, paylist);

            return result;
        } else if (action.equals("getVault") && result) {
            // The block goes back in the bundle entry as JSON text. A reply without it sends OK
            // with no bundle, because sendResult drops an empty Bundle.
            Bundle bundle = new Bundle();

            try {
                JSONObject object = new JSONObject(response);
                if (object.has("Paypal")) {
                    JSONObject paypal = object.getJSONObject("Paypal");
                    bundle.putString("Paypal", paypal.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendResult(Activity.RESULT_CANCELED, e.toString(), null, null);
                return result;
            }

            sendResult(Activity.RESULT_OK, null, bundle, null);

            return result;
        } else if (action.equals("deleteVault") && result) {
            sendResult(Activity.RESULT_OK, message, null, null);
            return result;
        } else if (action.equals("putOnlineTransaction") && result) {
            sendResult(Activity.RESULT_OK, message, null, null);
            return result;
        } else if (action.equals("getOnlineCredit") && result) {
            // The credit is passed on as text, and is "" when the Credit block or its credit field
            // is missing.
            String value = "";

            try {
                JSONObject object = new JSONObject(response);
                if (object.has("Credit")) {
                    JSONObject credit = object.getJSONObject("Credit");
                    value = credit.optString("credit", value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendResult(Activity.RESULT_CANCELED, e.toString(), null, null);
                return result;
            }

            sendResult(Activity.RESULT_OK, message, null, value);
            return result;
        } else if (action.equals("Ingredients") && result) {
            // Ingredients here, and Allergens below, pass their block on as JSON text, or "" when
            // it is missing.
            String value = "";

            try {
                JSONObject object = new JSONObject(response);
                if (object.has("Ingredients")) {
                    JSONObject ingredients = object.getJSONObject("Ingredients");
                    value = ingredients.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendResult(Activity.RESULT_CANCELED, e.toString(), null, null);
                return result;
            }

            sendResult(Activity.RESULT_OK, message, null, value);
            return result;
        } else if (action.equals("Allergens") && result) {
            String value = "";

            try {
                JSONObject object = new JSONObject(response);
                if (object.has("Allergens")) {
                    JSONObject allergens = object.getJSONObject("Allergens");
                    value = allergens.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendResult(Activity.RESULT_CANCELED, e.toString(), null, null);
                return result;
            }

            sendResult(Activity.RESULT_OK, message, null, value);
            return result;
        } else if (action.equals("satispayInitialize") && result) {
            // When redirect_url is present it replaces paymentid as the response.
            String paymentId = null;

            try {
                JSONObject object = new JSONObject(response);
                if (object.has("Satispay")) {
                    JSONObject satispay = object.getJSONObject("Satispay");
                    paymentId = satispay.optString("paymentid", "");

                    if (satispay.has("redirect_url"))
                        paymentId = satispay.optString("redirect_url", "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendResult(Activity.RESULT_CANCELED, e.toString(), null, null);
                return result;
            }

            sendResult(Activity.RESULT_OK, message, null, paymentId);
            return result;
        } else if (action.equals("setefiInitialize") && result) {
            String paymentId = null;

            // With hostedpageurl, the response is that address followed by ?paymentid= and the
            // payment id: a base u and an id 7 give u?paymentid=7. Otherwise the alternative HTML
            // field is used, and the response is null when neither field exists.
            try {
                JSONObject object = new JSONObject(response);
                if (object.has("Setefi")) {
                    JSONObject setefi = object.getJSONObject("Setefi");
                    if (setefi.has("hostedpageurl")) {
                        paymentId = setefi.optString("hostedpageurl", null)
                                .concat("?paymentid=")
                                .concat(setefi.optString("paymentid", null));
                    } else if (setefi.has("htmlNexi")) {
                        paymentId = setefi.optString("htmlNexi", null);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendResult(Activity.RESULT_CANCELED, e.toString(), null, null);
                return result;
            }

            sendResult(Activity.RESULT_OK, message, null, paymentId);
            return result;
        } else if (action.equals("axerveInitialize") && result) {
            String html = null;

            try {
                JSONObject object = new JSONObject(response);
                if (object.has("Axerve")) {
                    JSONObject axerve = object.getJSONObject("Axerve");
                    if (axerve.has("htmlAxerve")) {
                        // The HTML arrives Base64-encoded. It is decoded with the DEFAULT flag and
                        // turned into text using the platform default charset.
                        html = new String(Base64.decode(axerve.optString("htmlAxerve"), Base64.DEFAULT));
                        Log.d(TAG, html);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendResult(Activity.RESULT_CANCELED, e.toString(), null, null);
                return result;
            }

            sendResult(Activity.RESULT_OK, message, null, html);
            return result;
        } else if (action.equals("paygateInitialize") && result) {
            String html = null;

            try {
                JSONObject object = new JSONObject(response);
                if (object.has("paygate")) {
                    JSONObject paygate = object.getJSONObject("paygate");
                    // The whole block is returned as JSON text, or null when it is missing.
                    html = paygate.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendResult(Activity.RESULT_CANCELED, e.toString(), null, null);
                return result;
            }

            sendResult(Activity.RESULT_OK, message, null, html);
            return result;
        } else if ((action.equals("setefiTokenCheckout") || action.equals("satispayTokenCheckout")) && result) {
            // The two token checkouts follow the same import rule as checkOut, including the
            // follow-up request.
            if (response.length() > 0) {
                if (getPreferences().getInt("movsync", 0) == 0) {
                    if (getPreferences().getInt("type", 0) == 0) {
                        importMovements(response, appCode, idTrans, "SyncroIn", caller);
                    }
                }
                sendResult(Activity.RESULT_OK, message, null, null);
            }

            return result;
        } else if (action.equals("putPrivacy") && result) {
            if (response.length() > 0) {
                sendResult(Activity.RESULT_OK, message, null, null);
            }

            return result;
        }

        // Successful actions that reach this point get a plain OK. SyncroInOk and SyncroInKo, the
        // follow-ups sent by importMovements, report nothing.
        if (result && !(action.equals("SyncroInOk")) && !(action.equals("SyncroInKo")))
            sendResult(Activity.RESULT_OK, message, null, null);
        return result;
    }

    /**
     * Saves the optional Documents, Consensus, Performances and Guide blocks of a reply. Each
     * block has its own try, so a failure in one does not stop the others. Document and guide
     * texts longer than 20 characters are written to private files.
     */
    public final void storeServerData(JSONObject reply) {
        if (reply.has("Documents")) {
            try {
                JSONObject documents = reply.getJSONObject("Documents");
                if (documents.has("condvend") && documents.optString("condvend", "").length() > 20) {
                    // MODE_PRIVATE replaces the file, so only the latest condvend text is kept.
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("informativa.html", Context.MODE_PRIVATE));
                    outputStreamWriter.write(documents.optString("condvend", ""));
                    outputStreamWriter.close();
                }

                // t1 to t3 are stored even when empty. An IOException from the file write skips
                // them and tx.
                getPreferences().edit().putString("t1", documents.optString("t1", "")).apply();
                getPreferences().edit().putString("t2", documents.optString("t2", "")).apply();
                getPreferences().edit().putString("t3", documents.optString("t3", "")).apply();
                getPreferences().edit().putInt("tx", documents.optInt("tx", 0)).apply();
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            } catch (JSONException e) {
                Log.e("Exception", "JSON Documents failed: " + e.toString());
            }
        }

        if (reply.has("Consensus")) {
            try {
                JSONObject consensus = reply.getJSONObject("Consensus");
                // Consensus is handled after Documents, so its tx overrides the value written
                // there.
                getPreferences().edit().putInt("tx", consensus.optInt("tx", 0)).apply();
            } catch (JSONException e) {
                Log.e("Exception", "JSON Consensus failed: " + e.toString());
            }
        }

        if (reply.has("Performances")) {
            try {
                getPreferences().edit().putString("datautc", "0").apply();
                JSONObject performances = reply.getJSONObject("Performances");
                String performance = performances.optString("serverTimeUtc", "");
                // The local time is kept only when it is within 700 of serverTimeUtc. For local
                // 1000 and server 1500 the difference is 500, so it is kept. For local 1000 and
                // server 1800 the difference is 800, so "" is stored. If Performances is not an
                // object or has no number in serverTimeUtc, the "0" written above remains.
                if (Math.abs((Long.parseLong(UiUtils.getUtcDate(context)) - Long.parseLong(performance))) < 700)
                    getPreferences().edit().putString("datautc", UiUtils.getUtcDate(context)).apply();
                else
                    getPreferences().edit().putString("datautc", "").apply();
                Log.d("UTCDate", performance + " " + UiUtils.getUtcDate(context));
            } catch (JSONException | NumberFormatException e) {
                Log.e("Exception", "JSON Performances failed: " + e.toString());
            }
        }

        if (reply.has("Guide")) {
            try {
                JSONObject guide = reply.getJSONObject("Guide");
                // Guide text that is missing or 20 characters or fewer leaves any earlier
                // guide.html untouched; errors are only printed.
                if (guide.has("GuideResult") && guide.optString("GuideResult", "").length() > 20) {
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("guide.html", Context.MODE_PRIVATE));
                    outputStreamWriter.write(guide.optString("GuideResult", ""));
                    outputStreamWriter.close();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the Movimenti, Banners, Settings and Combo blocks of a reply into database rows and
     * preferences, and returns whether the records were saved. Without a Movimenti block the
     * result stays true. With one, the result is the saveAll outcome, true for an empty Record
     * array and false after a JSONException. The finally block may send a follow-up request for
     * SyncroIn and the validations.
     */
    public final Boolean importMovements(String response, String appCode, String idTrans, String action, String caller) {
        boolean result = true;
        boolean doRequest = false;
        try {
            Movimenti rec;
            JSONObject Record;
            JSONObject block;
            JSONArray JRecord;
            Long idLoc = 0L;

            // One timestamp serves as datasync for every imported record, and each record is built
            // with local id 0.
            String datasync = DateFormats.timestampFormat.format(new Date());

            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("Movimenti")) {

                block = jsonObject.getJSONObject("Movimenti");
                // a Movimenti block without records counts as failed
                result = false;

                if (block.has("Record")) {
                    JRecord = block.getJSONArray("Record");

                    List<Movimenti> list = new ArrayList<>();
                    // flgsync starts at 0 and idtrans at the idTrans argument, so outside
                    // validation every record gets those values. During validation, only the first
                    // record keeps them and each later record gets 1 and "".
                    Integer flgsync = 0;
                    String idtrans = idTrans;

                    for (int i = 0; i < JRecord.length(); i++) {
                        Record = JRecord.getJSONObject(i);

                        // When appCode equals "XXXXXXXXXX", it is replaced by the record's codapp
                        // and saved. The new value is used for the following records and for the
                        // codapp of the follow-up request.
                        if (appCode.equals("XXXXXXXXXX")) {
                            appCode = Record.optString("codapp", "YOUR_APP_CODE");
                            getPreferences().edit().putString("codapp", appCode).apply();
                        }

                        String serial = Record.optString("serial", "");
                        String uuid = Record.optString("uuid", "");
                        // idCoges is taken from the preference, not from the record.
                        String idCoges = getPreferences().getString("idCoges", "");
                        String datamov = Record.optString("datamov");
                        String oramov = Record.optString("oramov");
                        String caumov = Record.optString("caumov");
                        String btname = Record.optString("btname", "");
                        String idmac = Record.optString("idmac", "");
                        String itemNum = Record.optString("itemnum", "");
                        Double impacc = Record.optDouble("impacc", 0);
                        Double lrdacc = Record.optDouble("lrdacc", 0);
                        Double impadd = Record.optDouble("impadd", 0);
                        Double lrdadd = Record.optDouble("lrdadd", 0);
                        String nota = Record.optString("nota", "");
                        String html = Record.optString("html", "");
                        Double lat = Record.optDouble("lat", 0);
                        Double lon = Record.optDouble("lon", 0);
                        Integer flgshow = Record.optInt("flgshow", 0);
                        Integer flgread = Record.optInt("flgread", 0);
                        Integer flgsys = Record.optInt("flgsys", 0);
                        String pod = Record.optString("idpaypal", "");
                        Integer feedbck = Record.optInt("feedbck", 0);
                        String dataini = Record.optString("dataini", "");
                        String oraini = Record.optString("oraini", "");
                        String datafin = Record.optString("datafin", "");
                        String orafin = Record.optString("orafin", "");
                        Integer flgprov = Record.optInt("flgprov", 0);
                        String codsco = Record.optString("codsco", "");
                        String codpro = Record.optString("codpro", "");
                        Integer promo = Record.optInt("promo", 0);
                        Double sconto = Record.optDouble("sconto", 0);
                        String tipo = Record.optString("tipo", "");
                        String codmac = Record.optString("codmac", "");
                        String linea = Record.optString("linea", "");
                        Double prlat = Record.optDouble("prlat", 0);
                        Double prlon = Record.optDouble("prlon", 0);
                        Double prrad = Record.optDouble("prrad", 0);
                        Integer minnum = Record.optInt("minnum", 0);
                        Integer maxnum = Record.optInt("maxnum", 0);
                        Integer step = Record.optInt("step", 0);
                        Integer network = Record.optInt("network", 0);
                        Integer simul = Record.optInt("simul", 0);
                        String datautc = Record.optString("datautc", "");
                        String check = Record.optString("check", "");

                        rec = new Movimenti(idLoc, serial, uuid, idCoges, datamov, oramov, caumov, btname, idmac, itemNum, impacc,
                                lrdacc, impadd, lrdadd, nota, html, lat, lon, flgsync, datasync, flgshow, flgread, flgsys, idtrans, pod, feedbck,
                                dataini, oraini, datafin, orafin, flgprov, codsco, codpro, promo, sconto, tipo, codmac, linea, prlat, prlon,
                                prrad, minnum, maxnum, step, network, simul, datautc, check);
                        list.add(rec);

                        // on validation only the first record keeps the transaction
                        if (action.equals("Validate0") || action.equals("Validate")) {
                            flgsync = 1;
                            idtrans = "";
                        }
                    }
                    if (JRecord.length() > 0) {
                        recordsLoaded = true;
                        DatabaseManager.initialize(new MovementDatabaseHelper(context.getApplicationContext()));
                        DatabaseManager.getInstance().openDatabase("loadJson");

                        // A compact rebuild empties the table first and resets compact with
                        // commit, which writes synchronously. changeDeviceId also starts from an
                        // empty table.
                        if (getPreferences().getInt("compact", 0) == 1 && action.equals("syncMovements")) {
                            DatabaseManager.getInstance().deleteAll();
                            getPreferences().edit().putInt("compact", 0).commit();
                        }

                        if (action.equals("changeDeviceId")) {
                            DatabaseManager.getInstance().deleteAll();
                        }

                        // doRequest is set only once records exist, so an empty Record array never
                        // triggers the follow-up.
                        doRequest = true;

                        for (int i = 0; i < list.size(); i++) {
                            rec = list.get(i);
                            try {
                                // For syncMovements, a record whose uuid matches no stored row
                                // loses its serial before saving. Records without a uuid pass
                                // through unchanged.
                                if (action.equals("syncMovements")) {
                                    if (!rec.getUuid().equals("")) {
                                        Movimenti record = DatabaseManager.getInstance().getByUuid(rec.getUuid());

                                        if (record.getUuid() != null && record.getUuid().equals(rec.getUuid())) {
                                            // already stored: only the serial is taken over
                                            record.setSerial(rec.getSerial());
                                            record.setCheck(CryptoUtil.sign(record.getId() + record.toString(), "YOUR_CHECK_KEY"));
                                            boolean res = DatabaseManager.getInstance().update(record);

                                            // When the stored row's caumov equals the non-empty
                                            // refund_vend preference, the list entry is given that
                                            // caumov and a new signature.
                                            if (!getPreferences().getString("refund_vend", "").isEmpty() && record.getCaumov().equals(getPreferences().getString("refund_vend", ""))) {
                                                rec.setCaumov(record.getCaumov());
                                                rec.setCheck(CryptoUtil.sign(rec.getId() + rec.toString(), "YOUR_CHECK_KEY"));
                                                list.set(i, rec);
                                            }
                                        } else {
                                            rec.setSerial("");
                                        }
                                    }
                                } else if (action.equals("changeDeviceId") && getPreferences().getInt("movsync", 0) == 1) {
                                    // For changeDeviceId with movsync 1, the serial of every
                                    // record is cleared.
                                    rec.setSerial("");
                                }
                                // A signing failure is logged, and the record still stays in the
                                // list to be saved.
                                rec.setCheck(CryptoUtil.sign(rec.toString(), "YOUR_CHECK_KEY"));
                            } catch (Exception e) {
                                Log.d("ClsSincro", "Crypto: " + e);
                            }
                        }
                        Movimenti sorter = new Movimenti();
                        // The list is sorted with DateTimeComparator before it is saved, so the
                        // insert order follows that comparator and not the server's order.
                        Collections.sort(list, sorter.new DateTimeComparator());
                        // The saveAll outcome becomes the method's result and, in the finally
                        // block, chooses between the OK and KO follow-ups.
                        result = DatabaseManager.getInstance().saveAll(list);

                        DatabaseManager.getInstance().getByMode(5).get(0);
                        DatabaseManager.getInstance().closeDatabase();
                    } else {
                        result = true;
                    }
                }
            }

            // All five banner keys are blanked first, so a banner missing from this reply, or
            // outside its time window, leaves its key empty.
            if (jsonObject.has("Banners")) {
                block = jsonObject.getJSONObject("Banners");
                getPreferences().edit().putString("url", "").apply();
                getPreferences().edit().putString("urlA", "").apply();
                getPreferences().edit().putString("urlB", "").apply();
                getPreferences().edit().putString("urlC", "").apply();
                getPreferences().edit().putString("urlD", "").apply();

                if (block.has("banItems")) {
                    JRecord = block.getJSONArray("banItems");
                    for (int i = 0; i < JRecord.length(); i++) {
                        Record = JRecord.getJSONObject(i);
                        // Dates and times are joined as digit strings and compared as numbers. A
                        // banner applies when now lies between dataini+oraini and datafin+orafin,
                        // both ends included, and its url goes to "url" plus tipo: tipo A writes
                        // urlA.
                        if (Long.parseLong(DateFormats.dateFormat.format(new Date()) + DateFormats.timeFormat.format(new Date())) >= Long.parseLong(Record.optString("dataini") + Record.optString("oraini")) && Long.parseLong(DateFormats.dateFormat.format(new Date()) + DateFormats.timeFormat.format(new Date())) <= Long.parseLong(Record.optString("datafin") + Record.optString("orafin"))) {
                            getPreferences().edit().putString("url" + Record.optString("tipo"), Record.optString("banurl")).apply();
                        }
                    }
                }
            }

            if (jsonObject.has("Settings")) {
                block = jsonObject.getJSONObject("Settings");
                // Settings fill the same profile keys that postRequest reads for identity actions
                // when no User is given. nation goes to country and cell goes to mobile.
                getPreferences().edit().putString("name", block.optString("name")).apply();
                getPreferences().edit().putString("surname", block.optString("surname")).apply();
                getPreferences().edit().putString("address", block.optString("address")).apply();
                getPreferences().edit().putString("civicnum", block.optString("civicnum")).apply();
                getPreferences().edit().putString("zipcode", block.optString("zipcode")).apply();
                getPreferences().edit().putString("city", block.optString("city")).apply();
                getPreferences().edit().putString("prov", block.optString("prov")).apply();
                getPreferences().edit().putString("country", block.optString("nation")).apply();
                getPreferences().edit().putString("sex", block.optString("sex")).apply();
                getPreferences().edit().putString("borndate", block.optString("borndate")).apply();
                getPreferences().edit().putString("phone", block.optString("phone")).apply();
                getPreferences().edit().putString("mobile", block.optString("cell")).apply();
                getPreferences().edit().putString("email", block.optString("email")).apply();
                Double credit = block.optDouble("credit");
                // The password is stored only in its signed form.
                String password = CryptoUtil.sign(block.optString("password"), "YOUR_PASSWORD_KEY");
                getPreferences().edit().putString("password", password).apply();
                // Importing settings sets condvend and local to true and newsletter to false,
                // whatever the reply holds.
                getPreferences().edit().putBoolean("condvend", true).apply();
                getPreferences().edit().putBoolean("newsletter", false).apply();
                getPreferences().edit().putBoolean("local", true).apply();
                // The language is cut to two characters. A shorter or missing lang falls back to
                // the first two characters of the device locale.
                if (block.optString("lang").length() >= 2)
                    getPreferences().edit().putString("language", block.optString("lang").substring(0, 2)).apply();
                else
                    getPreferences().edit().putString("language", Locale.getDefault().toString().substring(0, 2)).apply();
            }

            if (jsonObject.has("Combo")) {
                block = jsonObject.getJSONObject("Combo");
                JSONObject cbRecord;
                String listSerial = "";
                JSONArray comboList = new JSONArray();

                // Records are grouped by cbguid. Each group is stored as one JSON array in the
                // tipo field of the row whose serial equals that cbguid, with flgread reset to 0.
                // For cbguid values g1, g1, g2, two records are stored under g1 and one under g2.
                if (block.has("Record")) {
                    JRecord = block.getJSONArray("Record");

                    for (int i = 0; i < JRecord.length(); i++) {
                        cbRecord = JRecord.getJSONObject(i);
                        // consecutive records of the same combo were already collected
                        if (listSerial.equals(cbRecord.optString("cbguid")))
                            continue;

                        listSerial = cbRecord.optString("cbguid");
                        comboList = new JSONArray();
                        for (int a = 0; a < JRecord.length(); a++) {
                            cbRecord = JRecord.getJSONObject(a);
                            if (listSerial.equals(cbRecord.optString("cbguid"))) {
                                comboList.put(cbRecord);
                            }
                        }

                        if (comboList.length() > 0) {
                            DatabaseManager.initialize(new MovementDatabaseHelper(context.getApplicationContext()));
                            DatabaseManager.getInstance().openDatabase("loadJson");
                            rec = DatabaseManager.getInstance().getBySerial(listSerial);
                            try {
                                rec.setTipo(comboList.toString());
                                rec.setFlgread(0);
                                rec.setCheck(CryptoUtil.sign(rec.getId() + rec.toString(), "YOUR_CHECK_KEY"));
                                boolean res = DatabaseManager.getInstance().update(rec);
                            } catch (Exception e) {
                                Log.d("ClsSincro", "Crypto: " + e);
                            }
                            DatabaseManager.getInstance().closeDatabase();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        } finally {
            // The follow-up sits in finally, so it also runs after a JSONException once records
            // were processed, and then sends SyncroInKo. On success it sends SyncroInOk when
            // movsync is 0, syncMovements when movsync is not 0 and type is 0, and nothing
            // otherwise.
            if ((action.equals("SyncroIn") || action.equals("Validate0") || action.equals("Validate")) && doRequest) {
                // The bundle has no listener, so the follow-up reports to the receiver this object
                // already holds.
                Bundle bundle = new Bundle();
                bundle.putString("codapp", appCode);
                bundle.putString("idTrans", idTrans);
                if (result) {
                    if (getPreferences().getInt("movsync", 0) == 0) {
                        sendRequest("SyncroInOk", caller, bundle);
                    } else {
                        if (getPreferences().getInt("type", 0) == 0) {
                            sendRequest("syncMovements", caller, bundle);
                        }
                    }
                } else {
                    sendRequest("SyncroInKo", caller, bundle);
                }
            }
        }

        return result;
    }

    /**
     * As used in this class, RESULT_OK means success and RESULT_CANCELED failure. An empty bundle and a null
     * response are left out, and without a receiver nothing is delivered.
     */
    public final void sendResult(int resultCode, String resultString, Bundle bundle, String response) {
        Log.d(TAG, "sendBroadcast 16842797");
        // The message key is always present, even when its value is null.
        Bundle result = new Bundle();
        result.putString("message", resultString);
        if (bundle != null && !bundle.isEmpty())
            result.putBundle("bundle", bundle);
        if (response != null)
            result.putString("response", response);

        if (receiver != null)
            receiver.send(resultCode, result);
    }

    /**
     * Runs one request from start to finish: it picks the action variant, takes the receiver and
     * app code from parameters, posts with retries, and returns the status from handleResponse.
     * Calls can nest, because importMovements may start another sendRequest before this one
     * returns.
     */
    public Boolean sendRequest(String action, String caller, Bundle parameters) {
        // the setting bapp.gateway (a system property) points the app at another server, e.g. http://127.0.0.1:8080
        String url = System.getProperty("bapp.gateway", "https" + "://" + "service.sampleapp.example") + "/Dashboard/EWSGateway";

        // Re-reading codapp here picks up a code saved by Init1 or by importMovements since the
        // object was created.
        appCode = getPreferences().getString("codapp", "YOUR_APP_CODE");

        // an unassigned app code switches to the first-run variants of these actions
        if (appCode.equals("XXXXXXXXXX")) {
            if (action.equals("Init"))
                action = "Init0";
            else if (action.equals("Recover"))
                action = "Recover0";
            else if (action.equals("Validate"))
                action = "Validate0";
            else if (action.equals("CheckConn"))
                action = "CheckConn0";
        }

        // dainviare set to 1 turns Init into putUserData, and a successful Init, Init0 or
        // putUserData sets it back to 0. The test comes after the first-run swap, so Init0 is
        // never changed here.
        if (action.equals("Init") && getPreferences().getInt("dainviare", 0) == 1)
            action = "putUserData";

        // A listener replaces the stored receiver; without one, the previous receiver is kept.
        if (parameters.getParcelable("listener") != null)
            receiver = parameters.getParcelable("listener");

        // The override comes after the first-run check, so the variant is chosen from the stored
        // code. The passed code is then posted and is also what a successful Init1 saves.
        if (parameters.getString("codapp") != null)
            appCode = parameters.getString("codapp");

        Log.d(TAG, action + "%" + appCode + "%" + getPreferences().getInt("dainviare", 0));

        int maxTries = 3;
        int retry = 0;
        String response = "";
        // Up to three posts are made, with retry 0, 1 and 2 passed on as pRetry. Only an empty
        // response triggers another try. The actions syncMovements and putOnlineTransaction are
        // posted once, because buildPdata has already marked their records with flgsync 2 and
        // cleared movements before the first post. An action that postRequest does not know
        // returns "" three times, and handleResponse then reports ko_error.
        while (retry < maxTries) {
            response = postRequest(action, url, parameters, retry);
            if (response.isEmpty() && !action.equals("syncMovements") && !action.equals("putOnlineTransaction"))
                retry++;
            else break;
        }

        //handle response
        return handleResponse(action, caller, response);
    }

    /**
     * Fetches the encrypted preferences from the application object on every call. Each
     * edit().apply() in this class is a separate asynchronous write.
     */
    public final SharedPreferences getPreferences() {
        return ((MyApplication) (context.getApplicationContext())).getEncryptedPreferences();
    }

}

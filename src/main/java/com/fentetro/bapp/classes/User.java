/*
 * Holds one user's profile and app settings in memory and copies part of them to and from the
 * application's encrypted SharedPreferences. retrive builds a fresh User by reading each stored
 * key through getPreferences. save writes the fields back key by key to the same store, which both
 * reach by casting the application context to MyApplication. Neither method touches password, the
 * Bluetooth flags, controlAllergy or the twelve allergy flags, and email is read by retrive but
 * not written by save. The modified flag is changed only through its setter, and retrive and save
 * both reset it to false.
 */
package com.fentetro.bapp.classes;

import android.content.Context;
import android.content.SharedPreferences;

import com.fentetro.bapp.MyApplication;

import java.io.Serializable;
import java.util.Locale;

/**
 * Every field is a String or a boolean, so a whole instance can travel as one serialized value,
 * including the fields that save never stores.
 */
public class User implements Serializable {
    private String firstName = "";
    private String surName = "";
    private String email = "";
    private String bornDate = "";
    private String sex = "";
    private String phone = "";
    private String country = "";
    private String city = "";
    private String address = "";
    /**
     * Postal code, kept under the "zipcode" key by both retrive and save.
     */
    private String CAP = "";
    /**
     * Lives only in the object and its serialized form; neither retrive nor save reads or writes
     * it.
     */
    private String password = "";
    private String photoPath = "";
    private String language = "";
    private boolean notification = true;
    /**
     * Both defaults are true here, but retrive falls back to false for a missing "newsletter" key.
     * A User from the constructor and one from retrive can therefore differ on newsLetter.
     */
    private boolean newsLetter = true;
    private boolean audio = false;
    private boolean btSet = false;
    private boolean btClassic = false;
    private boolean controlAllergy = false;
    private boolean allergy1 = false;
    private boolean allergy2 = false;
    private boolean allergy3 = false;
    private boolean allergy4 = false;
    private boolean allergy5 = false;
    private boolean allergy6 = false;
    private boolean allergy7 = false;
    private boolean allergy8 = false;
    private boolean allergy9 = false;
    private boolean allergy10 = false;
    private boolean allergy11 = false;
    private boolean allergy12 = false;
    /**
     * Dirty marker for callers: no setter except setModified changes it, and retrive and save both
     * clear it.
     */
    private boolean modified = false;

    public User() {

    }

    /**
     * Read User from SharedPrefrences
     * @param context
     * @return User
     */
    public static User retrive(Context context) {
        // Each call below resolves the store again through getPreferences, and a missing key
        // yields its default. On a first run this gives empty strings, notification on, newsletter
        // off and audio off.
        User user = new User();
        user.setFirstName(getPreferences(context).getString("name", ""));
        user.setSurName(getPreferences(context).getString("surname", ""));
        user.setEmail(getPreferences(context).getString("email", ""));
        user.setBornDate(getPreferences(context).getString("borndate", ""));
        user.setSex(getPreferences(context).getString("sex", ""));
        // The phone field is read from the "mobile" key, not "phone". save writes the number back
        // to "mobile" and writes an empty string to "phone".
        user.setPhone(getPreferences(context).getString("mobile", ""));
        user.setCountry(getPreferences(context).getString("country", ""));
        user.setCity(getPreferences(context).getString("city", ""));
        user.setAddress(getPreferences(context).getString("address", ""));
        user.setCAP(getPreferences(context).getString("zipcode", ""));
        user.setPhotoPath(getPreferences(context).getString("photopath", ""));
        // With no saved language, the fallback is the device locale string, such as "en_US".
        user.setLanguage(getPreferences(context).getString("language", Locale.getDefault().toString()));
        // FcmMessageService reads this same "notificationnew" key, with the same true default,
        // before handling any push.
        user.setNotification(getPreferences(context).getBoolean("notificationnew", true));
        user.setNewsLetter(getPreferences(context).getBoolean("newsletter", false));
        user.setAudio(getPreferences(context).getBoolean("audio", false));
        // Marks the freshly loaded copy as matching what is stored.
        user.setModified(false);

        return user;
    }

    /**
     * Save user in Shared Preferences
     * @param context:
     * @return true
     */
    public boolean save(Context context) {
        // Cleared before any write, so the flag reads false as soon as save returns.
        setModified(false);

        // Each key gets its own editor and apply() call, which queues the disk write and returns
        // at once. The values are not written as one atomic edit, so they land one key at a time.
        getPreferences(context).edit().putString("name", firstName).apply();
        getPreferences(context).edit().putString("surname", surName).apply();
        getPreferences(context).edit().putString("city", city).apply();
        getPreferences(context).edit().putString("mobile", phone).apply();
        getPreferences(context).edit().putString("address", address).apply();
        // civicnum, prov and phone are always overwritten with empty strings, and condvend and
        // local always with true, whatever the object holds.
        getPreferences(context).edit().putString("civicnum", "").apply();
        getPreferences(context).edit().putString("zipcode", CAP).apply();
        getPreferences(context).edit().putString("prov", "").apply();
        getPreferences(context).edit().putString("country", country).apply();
        getPreferences(context).edit().putString("sex", sex).apply();
        getPreferences(context).edit().putString("borndate", bornDate).apply();
        getPreferences(context).edit().putString("phone", "").apply();
        getPreferences(context).edit().putString("photopath", photoPath).apply();
        getPreferences(context).edit().putBoolean("condvend", true).apply();
        getPreferences(context).edit().putBoolean("newsletter", newsLetter).apply();
        getPreferences(context).edit().putBoolean("audio", audio).apply();
        getPreferences(context).edit().putBoolean("notificationnew", notification).apply();
        // The language is written as held. A User loaded by retrive with no stored language
        // therefore persists the locale fallback from then on.
        getPreferences(context).edit().putString("language", language).apply();
        getPreferences(context).edit().putBoolean("local", true).apply();

        // Always true; apply() reports no outcome, so a failed disk write is not visible to the
        // caller.
        return true;
    }

    public static SharedPreferences getPreferences(Context context) {
        // Throws ClassCastException if the application object isn't a MyApplication.
        // FcmMessageService reaches the same encrypted store the same way.
        return ((MyApplication) context.getApplicationContext()).getEncryptedPreferences();
    }

    public String getAddress() {
        return address;
    }

    public String getBornDate() {
        return bornDate;
    }

    public String getCAP() {
        return CAP;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLanguage() {
        return language;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public String getSex() {
        return sex;
    }

    public String getSurName() {
        return surName;
    }

    public boolean isAllergy1() {
        return allergy1;
    }

    public boolean isAllergy10() {
        return allergy10;
    }

    public boolean isAllergy11() {
        return allergy11;
    }

    public boolean isAllergy12() {
        return allergy12;
    }

    public boolean isAllergy2() {
        return allergy2;
    }

    public boolean isAllergy3() {
        return allergy3;
    }

    public boolean isAllergy4() {
        return allergy4;
    }

    public boolean isAllergy5() {
        return allergy5;
    }

    public boolean isAllergy6() {
        return allergy6;
    }

    public boolean isAllergy7() {
        return allergy7;
    }

    public boolean isAllergy8() {
        return allergy8;
    }

    public boolean isAllergy9() {
        return allergy9;
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isBtClassic() {
        return btClassic;
    }

    public boolean isBtSet() {
        return btSet;
    }

    public boolean isControlAllergy() {
        return controlAllergy;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isNewsLetter() {
        return newsLetter;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAllergy1(boolean allergy1) {
        this.allergy1 = allergy1;
    }

    public void setAllergy10(boolean allergy10) {
        this.allergy10 = allergy10;
    }

    public void setAllergy11(boolean allergy11) {
        this.allergy11 = allergy11;
    }

    public void setAllergy12(boolean allergy12) {
        this.allergy12 = allergy12;
    }

    public void setAllergy2(boolean allergy2) {
        this.allergy2 = allergy2;
    }

    public void setAllergy3(boolean allergy3) {
        this.allergy3 = allergy3;
    }

    public void setAllergy4(boolean allergy4) {
        this.allergy4 = allergy4;
    }

    public void setAllergy5(boolean allergy5) {
        this.allergy5 = allergy5;
    }

    public void setAllergy6(boolean allergy6) {
        this.allergy6 = allergy6;
    }

    public void setAllergy7(boolean allergy7) {
        this.allergy7 = allergy7;
    }

    public void setAllergy8(boolean allergy8) {
        this.allergy8 = allergy8;
    }

    public void setAllergy9(boolean allergy9) {
        this.allergy9 = allergy9;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public void setBornDate(String bornDate) {
        this.bornDate = bornDate;
    }

    public void setBtClassic(boolean btClassic) {
        this.btClassic = btClassic;
    }

    public void setBtSet(boolean btSet) {
        this.btSet = btSet;
    }

    public void setCAP(String CAP) {
        this.CAP = CAP;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setControlAllergy(boolean controlAllergy) {
        this.controlAllergy = controlAllergy;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setNewsLetter(boolean newsLetter) {
        this.newsLetter = newsLetter;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setSurName(String surName) {
        this.surName = surName;
    }

}

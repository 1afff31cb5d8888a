/*
 * Edits the profile held in the static AccountActivity.currentUser. onActivityCreated binds the
 * views into static fields and attaches listeners, and the edit handlers write changed values into
 * that user, set its modified flag and call invalidateOptionsMenu, so onPrepareOptionsMenu can
 * enable save only when the profile is complete and modified. onResume copies the user back into
 * the views and redraws a completion arc. Sex, country and language show names while the user
 * stores values, matched by index across paired resource arrays. Saving asks for confirmation,
 * then either calls the activity's save or reloads the stored user and closes the activity.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.bumptech.glide.Glide;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.hbb20.CountryCodePicker;
import com.fentetro.bapp.R;
import com.fentetro.bapp.account.AccountActivity;
import com.fentetro.bapp.classes.User;
import com.fentetro.bapp.main.MainActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PersonalInfoFragment extends Fragment {

  public static final String TAG = AccountActivity.class.getSimpleName();
  /**
   * Held by getInstance and cleared in onDestroy, so the first getInstance after a destroy creates
   * a new fragment.
   */
  public static PersonalInfoFragment instance = null;
  public static Context appContext;
  public static EditText firstNameField;
  public static EditText surnameField;
  public static EditText bornDateField;
  public static EditText sexField;
  public static EditText phoneField;
  public static EditText countryField;
  public static EditText cityField;
  public static EditText addressField;
  public static EditText capField;
  public static EditText languageField;
  public static Switch audioSwitch;

  public static ImageView photoView;
  public static ArcProgress progressArc;

  public static CountryCodePicker phoneCountryPicker;

  public TextView nameTextView;
  public TextView emailTextView;

  public static PersonalInfoFragment getInstance() {
    if (instance == null) {
      instance = new PersonalInfoFragment();
    }
    return instance;
  }

  /**
   * Copies currentUser into the static views, so it needs onActivityCreated to have bound them.
   * The text watchers are already attached, so each setText fires them, and their
   * compare-before-write check keeps this refill from marking the user modified.
   */
  public static void populateFields(Context context) {
    String photoPath = AccountActivity.currentUser.getPhotoPath();
    // An empty path means no photo and leaves the image as laid out; a path whose file no longer
    // exists shows a toast instead of loading.
    if (!photoPath.equals("")) {
      if (new File(photoPath).exists()) {
        Glide.with(context).load(photoPath).into(photoView);
      } else {
        Toast.makeText(context, context.getString(R.string.account_photo_error), Toast.LENGTH_SHORT).show();
      }
    }
    firstNameField.setText(AccountActivity.currentUser.getFirstName());
    surnameField.setText(AccountActivity.currentUser.getSurName());
    Date date;
    String dateString = "";
    try {
      // The stored born date is in the eight-digit form onDateSet builds, for example "19850307";
      // a value that does not parse leaves the field empty.
      date = DateFormats.compactFormat.parse(AccountActivity.currentUser.getBornDate());
      dateString = DateFormats.getDisplayFormat(context).format(date);
    } catch (ParseException e) { }
    bornDateField.setText(dateString);
    String[] sexTexts = context.getResources().getStringArray(R.array.sex_entries);
    String[] sexValues = context.getResources().getStringArray(R.array.sex_values);
    // sex_entries and sex_values are parallel: the name at index i stands for the value stored at
    // index i, and the values array needs at least as many items as the names. When no value
    // matches, the field keeps its previous text.
    for (int i = 0; i < sexTexts.length; i++) {
      if (AccountActivity.currentUser.getSex().equals(sexValues[i])) {
        sexField.setText(sexTexts[i]);
        break;
      }
    }
    // The picker takes the stored full number and fills the phone field that was registered with
    // it in onActivityCreated.
    phoneCountryPicker.setFullNumber(AccountActivity.currentUser.getPhone());
    String[] countryNameTexts = context.getResources().getStringArray(R.array.country_name);
    String[] countryValues = context.getResources().getStringArray(R.array.country_values);
    // Same name-to-value pairing as for sex, over the country arrays.
    for (int i = 0; i < countryNameTexts.length; i++) {
      if (AccountActivity.currentUser.getCountry().equals(countryValues[i])) {
        countryField.setText(countryNameTexts[i]);
        break;
      }
    }
    cityField.setText(AccountActivity.currentUser.getCity());
    addressField.setText(AccountActivity.currentUser.getAddress());
    capField.setText(AccountActivity.currentUser.getCAP());
    String[] languageNameTexts = context.getResources().getStringArray(R.array.language_names);
    String[] languageValues = context.getResources().getStringArray(R.array.language_values);
    for (int i = 0; i < languageNameTexts.length; i++) {
      // Only the first two characters of the stored language are compared, so a longer stored
      // value still matches the entry it starts with; the stored language needs at least two
      // characters.
      if (AccountActivity.currentUser.getLanguage().substring(0,2).equals(languageValues[i])) {
        languageField.setText(languageNameTexts[i]);
        break;
      }
    }
    // setChecked fires the switch listener only when the state changes, and that listener compares
    // against the user before marking it modified.
    audioSwitch.setChecked(AccountActivity.currentUser.isAudio());
  }

  // Each of the ten profile items counts for 10% of the progress.
  public static void updateProgress() {
    // Nine items are read from the views and the photo from the user, so the arc reflects what is
    // on screen, not what was saved; language and the audio switch are not counted.
    int counter = 0;
    if (!firstNameField.getText().toString().trim().equals("")) {
      counter++;
    }
    if (!surnameField.getText().toString().trim().equals("")) {
      counter++;
    }
    // The born date is the only text not trimmed; populateFields leaves it empty when the stored
    // date does not parse.
    if (!bornDateField.getText().toString().equals("")) {
      counter++;
    }
    if (!sexField.getText().toString().trim().equals("")) {
      counter++;
    }
    // The phone counts only when the picker judges the full number valid, not merely when it is
    // non-empty.
    if (phoneCountryPicker.isValidFullNumber()) {
      counter++;
    }
    if (!countryField.getText().toString().trim().equals("")) {
      counter++;
    }
    if (!cityField.getText().toString().trim().equals("")) {
      counter++;
    }
    if (!addressField.getText().toString().trim().equals("")) {
      counter++;
    }
    if (!capField.getText().toString().trim().equals("")) {
      counter++;
    }
    if (!AccountActivity.currentUser.getPhotoPath().equals("")) {
      counter++;
      progressArc.setTextColor(ContextCompat.getColor(appContext, R.color.colorWhite));
    } else {
      progressArc.setTextColor(ContextCompat.getColor(appContext, R.color.endColor));
    }
    progressArc.setMax(100);
    // Integer arithmetic on a whole count: 7 items give 7 * 100 / 10 = 70, shown as "70%" with an
    // orange stroke; 8 items give 80, the lowest value drawn green.
    int result = counter * 100 / 10;
    progressArc.setProgress(result);
    progressArc.setBottomText(result + "%");
    if (result >= 80) {
      progressArc.setFinishedStrokeColor(Color.parseColor("#00FF00"));
    } else {
      progressArc.setFinishedStrokeColor(Color.parseColor("#FF8C00"));
    }
  }

  /**
   * Names and city come from the user, but the phone comes from the picker, because the phone
   * watcher writes the number to the user only when it is valid. Born date, sex, country, address,
   * the cap field and the photo are not required. onPrepareOptionsMenu uses this to gate save.
   */
  public static boolean isProfileComplete() {
    return !AccountActivity.currentUser.getFirstName().trim().isEmpty()
        && !AccountActivity.currentUser.getSurName().trim().isEmpty()
        && !AccountActivity.currentUser.getCity().trim().isEmpty()
        && phoneCountryPicker.isValidFullNumber();
  }

  /**
   * Request code 1 is the one onActivityResult handles. On API 24 and above the ImagePicker intent
   * is used only when the reflective StrictMode call returns without an exception.
   */
  public final void openPhotoPicker(View v) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      try {
        // The method is looked up by name at run time, so a failed lookup or invocation lands in
        // the catch below.
        StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
        startActivityForResult(ImagePicker.createPickIntent(getActivity()), 1);
      } catch (Exception e) {
        e.printStackTrace();
        // Without the call the camera's file address would be refused, so only the gallery is
        // offered.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
      }
    } else {
      startActivityForResult(ImagePicker.createPickIntent(getActivity()), 1);
    }
  }

  /**
   * Only installs the click handler; the dialog is built on each tap, so it starts from the stored
   * date as it is at that moment.
   */
  public final void setupBornDatePicker() {
    bornDateField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        // bornDateListener receives the chosen date; today's date is only a starting value and is
        // replaced just below.
        final DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), R.style.datepicker, bornDateListener,
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dateDialog.setCancelable(false);
        dateDialog.setTitle(R.string.account_borndate);
        dateDialog.setInverseBackgroundForced(false);
        try {
          // Characters 0-3, 4-5 and 6-7 of the stored date are year, month and day, and the month
          // is lowered by one because DatePicker months run 0 to 11. For "19850307" the picker
          // opens at 1985, month index 2, day 7.
          dateDialog.updateDate(Integer.valueOf(AccountActivity.currentUser.getBornDate().substring(0,4)), Integer.valueOf(AccountActivity.currentUser.getBornDate().substring(4,6)) - 1, Integer.valueOf(AccountActivity.currentUser.getBornDate().substring(6,8)));
        } catch (Exception e) {
          // Any failure, such as a stored date that is shorter than eight characters or not
          // numeric, opens the picker at year 1990, month index 1, day 1.
          dateDialog.updateDate(1990, 1, 1);
        }
        dateDialog.show();
      }
    });
  }

  /**
   * Turns the picked date into the stored eight-digit form and shows it in the display format.
   */
  public DatePickerDialog.OnDateSetListener bornDateListener = new DatePickerDialog.OnDateSetListener() {
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
      NumberFormat formatter = new DecimalFormat("00");
      // monthOfYear is 0-based, so it is raised by one, and the "00" pattern pads to two digits:
      // 1985, index 2, day 7 gives "19850307".
      String bornDate = String.valueOf(year) + formatter.format(monthOfYear + 1) + formatter.format(dayOfMonth);
      Date date;
      String dateString = "";
      try {
        date = DateFormats.compactFormat.parse(bornDate);
        dateString = DateFormats.getDisplayFormat(getActivity()).format(date);
      } catch (ParseException e) { }
      bornDateField.setText(dateString);
      // Only a real change marks the user modified, so picking the saved date again does not by
      // itself enable save.
      if (!AccountActivity.currentUser.getBornDate().equals(bornDate)) {
        AccountActivity.currentUser.setBornDate(bornDate);
        AccountActivity.currentUser.setModified(true);
        getActivity().invalidateOptionsMenu();
      }
    }
  };

  /**
   * Preselects the stored country, or the first entry when none matches, and applies the pick
   * through the same paired arrays populateFields uses.
   */
  public final void showCountryDialog() {
    int index = 0;
    final String[] countryNameTexts = getResources().getStringArray(R.array.country_name);
    final String[] countryValues = getResources().getStringArray(R.array.country_values);
    for (int i = 0; i < countryNameTexts.length; i++) {
      if (AccountActivity.currentUser.getCountry().equals(countryValues[i])) {
        index = i;
        break;
      }
    }
    AlertDialog.Builder builder =
        new AlertDialog.Builder(getActivity(), R.style.datepicker);
    builder.setTitle(getResources().getString(R.string.account_country_dialog));
    builder.setSingleChoiceItems(countryNameTexts, index, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The field shows the pick even when it equals the stored value; only a different
            // value marks the user modified.
            getCountryField().setText(countryNameTexts[which]);
            if (!AccountActivity.currentUser.getCountry().equals(countryValues[which])) {
              AccountActivity.currentUser.setCountry(countryValues[which]);
              AccountActivity.currentUser.setModified(true);
              getActivity().invalidateOptionsMenu();
            }
            // Closes the list after one tap, since a single-choice list otherwise stays open.
            dialog.cancel();
          }
        });
    builder.create().show();
  }

  /**
   * Same flow as showCountryDialog, over the sex arrays.
   */
  public final void showSexDialog() {
    int index = 0;
    final String[] sexTexts = getResources().getStringArray(R.array.sex_entries);
    final String[] sexValues = getResources().getStringArray(R.array.sex_values);
    for (int i = 0; i < sexTexts.length; i++) {
      if (AccountActivity.currentUser.getSex().equals(sexValues[i])) {
        index = i;
        break;
      }
    }
    AlertDialog.Builder builder =
        new AlertDialog.Builder(getActivity(), R.style.datepicker);
    builder.setTitle(getResources().getString(R.string.account_sex_dialog));
    builder.setSingleChoiceItems(sexTexts, index, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        getSexField().setText(sexTexts[which]);
        if (!AccountActivity.currentUser.getSex().equals(sexValues[which])) {
          AccountActivity.currentUser.setSex(sexValues[which]);
          AccountActivity.currentUser.setModified(true);
          getActivity().invalidateOptionsMenu();
        }
        dialog.cancel();
      }
    });
    builder.create().show();
  }

  /**
   * Same flow again, but only the first two characters of the stored language are matched and
   * compared. A pick whose value equals that prefix changes nothing, while a different pick
   * replaces the whole stored value with the array value.
   */
  public final void showLanguageDialog() {
    int index = 0;
    final String[] languageNameTexts = getResources().getStringArray(R.array.language_names);
    final String[] languageValues = getResources().getStringArray(R.array.language_values);
    for (int i = 0; i < languageNameTexts.length; i++) {
      if (AccountActivity.currentUser.getLanguage().substring(0,2).equals(languageValues[i])) {
        index = i;
        break;
      }
    }

    AlertDialog.Builder builder =
        new AlertDialog.Builder(getActivity(), R.style.datepicker);
    builder.setTitle(getResources().getString(R.string.account_language_dialog));
    builder.setSingleChoiceItems(languageNameTexts, index, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        getLanguageField().setText(languageNameTexts[which]);
        if (!AccountActivity.currentUser.getLanguage().substring(0, 2).equals(languageValues[which])) {
          AccountActivity.currentUser.setLanguage(languageValues[which]);
          AccountActivity.currentUser.setModified(true);
          getActivity().invalidateOptionsMenu();
        }
        dialog.cancel();
      }
    });
    builder.create().show();
  }

  /**
   * When checked, the track is the drawable the current theme names in attr_color_track; when
   * unchecked, it is the fixed custom_track drawable.
   */
  public final void updateSwitchTrack(Switch switchView, boolean isChecked) {
    if (isChecked) {
      switchView.setTrackResource(UiUtils.resolveThemeResourceId(getActivity(), R.attr.attr_color_track));
    } else {
      switchView.setTrackResource(R.drawable.custom_track);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_personal, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Runs again after each invalidateOptionsMenu from the edit handlers. The modified flag is
    // only ever set to true here, so changing a field back to its saved value keeps save enabled
    // while the profile stays complete.
    if (isProfileComplete() && AccountActivity.currentUser.isModified()) {
      menu.findItem(R.id.action_save).setEnabled(true);
    } else {
      menu.findItem(R.id.action_save).setEnabled(false);
    }
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    // Save asks first. Confirm hands off to the activity's saveUserData; cancel reloads the stored
    // user, refills the views and closes the activity.
    if (id == R.id.action_save) {
      new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
          .setContentText(getResources().getString(R.string.account_exit_save_request) + "\n")
          .setConfirmText(getResources().getString(android.R.string.ok))
          .setCancelText(getResources().getString(android.R.string.cancel))
          .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
              dialog.dismiss();
              ((AccountActivity) getActivity()).saveUserData();
            }
          })
          .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
              dialog.dismiss();
              // Replacing currentUser drops the unsaved edits, since this fragment wrote them only
              // to the old object.
              AccountActivity.currentUser = User.retrive(getActivity());
              populateFields(getActivity());
              getActivity().finish();
            }
          })
          .show();
      // True marks the save item as handled; any other item goes to the default handling.
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The container's context is kept for updateProgress's colour lookups. The layout is inflated
    // without attaching it, because the fragment manager adds the returned view.
    appContext = container.getContext();
    return inflater.inflate(R.layout.fragment_personal, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
    // fragment.
    setHasOptionsMenu(true);
    // Views are kept in static fields that populateFields, updateProgress and the static getters
    // read. Those calls work only after this method has run and until onDestroy clears them, and a
    // later call replaces the views the fields pointed to.
    nameTextView = getView().findViewById(R.id.tvNameProfile);
    emailTextView = getView().findViewById(R.id.tvEmail);
    firstNameField = getView().findViewById(R.id.etName);
    surnameField = getView().findViewById(R.id.etSurname);
    bornDateField = getView().findViewById(R.id.etDOB);
    sexField = getView().findViewById(R.id.etSex);
    phoneCountryPicker = getView().findViewById(R.id.ccp_registration);
    phoneField = getView().findViewById(R.id.etPhone);
    countryField = getView().findViewById(R.id.etCountry);
    cityField = getView().findViewById(R.id.etCity);
    addressField = getView().findViewById(R.id.etAddress);
    capField = getView().findViewById(R.id.etCAP);
    languageField = getView().findViewById(R.id.etLanguage);
    audioSwitch = getView().findViewById(R.id.swAudio);
    photoView = getView().findViewById(R.id.ivProfile);
    progressArc = getView().findViewById(R.id.arc_progress);

    // The email is only displayed; nothing here writes it back to the user.
    emailTextView.setText(AccountActivity.currentUser.getEmail());
    // Links the phone field to the picker, so isValidFullNumber and getFullNumberWithPlus use the
    // number typed there together with the selected country code.
    phoneCountryPicker.registerCarrierNumberEditText(phoneField);

    firstNameField.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        Log.d("FENTETRO", ":::::::::::::::::::::::: Name afterTextChanged called");
        // Comparing first keeps refills with the same text from marking the user modified. The
        // untrimmed text is stored, and isProfileComplete trims it when checking.
        if (!AccountActivity.currentUser.getFirstName().equals(getFirstNameField().getText().toString())) {
          Log.d("FENTETRO", ":::::::::::::::::::::::: Name afterTextChanged called :: so user is modified");
          AccountActivity.currentUser.setFirstName(getFirstNameField().getText().toString());
          AccountActivity.currentUser.setModified(true);
          getActivity().invalidateOptionsMenu();
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The header name is refreshed only for non-empty text, so clearing the first name leaves
        // the previous header in place.
        if (s.length() > 0) {
          nameTextView.setText(s.toString() + " " + getSurnameField().getText().toString());
          Log.d("FENTETRO", ":::::::::::::::::::::::: Name onTextChanged called :: so user modification is true");
        }
      }
    });

    surnameField.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        if (!AccountActivity.currentUser.getSurName().equals(getSurnameField().getText().toString())) {
          Log.d("FENTETRO", ":::::::::::::::::::::::: Surname afterTextChanged called :: so user is modified " + getSurnameField().getText().toString());
          AccountActivity.currentUser.setSurName(getSurnameField().getText().toString());
          AccountActivity.currentUser.setModified(true);
          getActivity().invalidateOptionsMenu();
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Mirrors the first-name handler; the header is always the first name, a space, then the
        // surname.
        if (s.length() > 0) {
          nameTextView.setText(getFirstNameField().getText().toString() + " " + s.toString());
          Log.d("FENTETRO", ":::::::::::::::::::::::: Surname onTextChanged called :: so user modification is true");
        }
      }
    });

    setupBornDatePicker();

    sexField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openSexDialog(PersonalInfoFragment.this);
      }
    });

    phoneCountryPicker.setPhoneNumberValidityChangeListener(new CountryCodePicker.PhoneNumberValidityChangeListener() {
      @Override
      public void onValidityChanged(boolean isNumberValid) {
        if (isNumberValid) {
          String phoneCountryCode = getPhoneCountryPicker().getSelectedCountryCodeWithPlus();
          String phoneMobile = getPhoneField().getText().toString();
          String autoFormattedNumber = getPhoneCountryPicker().getFullNumberWithPlus();
          Log.d(TAG, phoneCountryCode + " mobile " + phoneMobile + " full " + autoFormattedNumber + " phone " + AccountActivity.currentUser.getPhone());
          // A number valid again, even the stored one, lets save follow the other changes.
          getActivity().invalidateOptionsMenu();
        } else {
          // An invalid number only disables save (isProfileComplete checks it); earlier changes
          // stay to be saved.
          Log.d(TAG,"full " + getPhoneCountryPicker().getFullNumberWithPlus());
          getActivity().invalidateOptionsMenu();
        }
      }
    });

    phoneField.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        Log.d("FENTETRO", ":::::::::::::::::::::::: Phone afterTextChanged called");
        String phoneCountryCode = getPhoneCountryPicker().getSelectedCountryCodeWithPlus();
        String phoneMobile = getPhoneField().getText().toString();
        String autoFormattedNumber = getPhoneCountryPicker().getFullNumberWithPlus();
        // Only a valid number is stored, in its full form with a leading plus, and only when it
        // differs from the stored one.
        if (getPhoneCountryPicker().isValidFullNumber() && !AccountActivity.currentUser.getPhone().equals(autoFormattedNumber)) {
          AccountActivity.currentUser.setPhone(autoFormattedNumber);
          AccountActivity.currentUser.setModified(true);
          getActivity().invalidateOptionsMenu();
        } else if (!getPhoneCountryPicker().isValidFullNumber()) {
          Log.d(TAG,"disable " + autoFormattedNumber);
          getActivity().invalidateOptionsMenu();
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { }
    });

    countryField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openCountryDialog(PersonalInfoFragment.this);
      }
    });

    cityField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { }

      @Override
      public void afterTextChanged(Editable s) {
        // City is one of the fields isProfileComplete requires, so a changed value also runs that
        // check again through the menu.
        if (!AccountActivity.currentUser.getCity().equals(getCityField().getText().toString())) {
          AccountActivity.currentUser.setCity(getCityField().getText().toString());
          AccountActivity.currentUser.setModified(true);
          getActivity().invalidateOptionsMenu();
        }
      }
    });

    addressField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { }

      @Override
      public void afterTextChanged(Editable s) {
        // Same compare-before-write rule as the name fields; the address is not required for save.
        if (!AccountActivity.currentUser.getAddress().equals(getAddressField().getText().toString())) {
          AccountActivity.currentUser.setAddress(getAddressField().getText().toString());
          AccountActivity.currentUser.setModified(true);
          getActivity().invalidateOptionsMenu();
        }
      }
    });

    capField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { }

      @Override
      public void afterTextChanged(Editable s) {
        // Same rule again for the cap field, which is also not required for save.
        if (!AccountActivity.currentUser.getCAP().equals(getCapField().getText().toString())) {
          AccountActivity.currentUser.setCAP(getCapField().getText().toString());
          AccountActivity.currentUser.setModified(true);
          getActivity().invalidateOptionsMenu();
        }
      }
    });

    languageField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openLanguageDialog(PersonalInfoFragment.this);
      }
    });

    audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a change from the stored value marks the user modified, but the track and the menu
        // are refreshed on every toggle.
        if (AccountActivity.currentUser.isAudio() != isChecked) {
          AccountActivity.currentUser.setAudio(isChecked);
          AccountActivity.currentUser.setModified(true);
        }
        updateSwitchTrack(getAudioSwitch(), isChecked);
        getActivity().invalidateOptionsMenu();
      }
    });

    photoView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        openPhotoPicker(v);
      }
    });

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 1:
        // ImagePicker turns the result into a file; a null file leaves the stored photo and the
        // image view unchanged.
        File imageFile = ImagePicker.getPickedFile(getActivity(),
            resultCode, data);
        if (imageFile != null) {
          String newPhotoPath = imageFile.getAbsolutePath();
          AccountActivity.currentUser.setPhotoPath(newPhotoPath);
          AccountActivity.currentUser.setModified(true);
          MainActivity.photoNeedsReload = true;
          getActivity().invalidateOptionsMenu();
          // The new image is shown at once; the arc counts the photo on the next updateProgress,
          // which onResume runs.
          Glide.with(getActivity()).load(newPhotoPath).into(photoView);
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // populateFields must run first, because updateProgress reads the views it fills.
    populateFields(getActivity());
    updateProgress();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The static fields would otherwise keep this fragment, its views and the gone activity.
    appContext = null;
    firstNameField = surnameField = bornDateField = sexField = phoneField = countryField = null;
    cityField = addressField = capField = languageField = null;
    audioSwitch = null;
    photoView = null;
    progressArc = null;
    phoneCountryPicker = null;
    instance = null;
  }

  /**
   * Static entry points for the click listeners; each one forwards to the given fragment's dialog
   * method.
   */
  public static void openSexDialog(PersonalInfoFragment fragment) {
    fragment.showSexDialog();
  }

  public static void openCountryDialog(PersonalInfoFragment fragment) {
    fragment.showCountryDialog();
  }

  public static void openLanguageDialog(PersonalInfoFragment fragment) {
    fragment.showLanguageDialog();
  }

  public static EditText getSexField() {
    return sexField;
  }

  public static EditText getCountryField() {
    return countryField;
  }

  public static EditText getLanguageField() {
    return languageField;
  }

  public static EditText getFirstNameField() {
    return firstNameField;
  }

  public static CountryCodePicker getPhoneCountryPicker() {
    return phoneCountryPicker;
  }

  public static EditText getPhoneField() {
    return phoneField;
  }

  public static EditText getCityField() {
    return cityField;
  }

  public static EditText getAddressField() {
    return addressField;
  }

  public static EditText getSurnameField() {
    return surnameField;
  }

  public static EditText getCapField() {
    return capField;
  }

  public static Switch getAudioSwitch() {
    return audioSwitch;
  }
}

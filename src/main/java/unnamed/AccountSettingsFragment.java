/*
 * Shows and edits the account settings of the shared AccountActivity.currentUser: newsletter,
 * audio, language, a master allergy-control switch and twelve allergy switches. onCreateView sets
 * the user's BtSet flag and inflates the layout, onActivityCreated binds the views and installs
 * listeners, and onResume then runs loadSettings to push the user's values into the views. Each
 * listener copies a changed switch into the user, marks it modified only when the value really
 * differs, recolors the switch track and invalidates the options menu. onPrepareOptionsMenu
 * enables the save item only for a complete, modified profile. Saving first makes the allergy
 * flags agree with the control flag, while cancelling calls User.retrive and finishes the
 * activity.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.fentetro.bapp.R;
import com.fentetro.bapp.account.AccountActivity;
import com.fentetro.bapp.classes.User;

/**
 * A simple {@link Fragment} subclass.
 */
public class AccountSettingsFragment extends Fragment {

    /**
     * These three fields are static and shared by every instance. onActivityCreated overwrites
     * them with the views of the most recently created fragment, and onDestroy clears them.
     */
    public static Switch allergyControlSwitch;
    /**
     * Read through the static getLanguageField, so the language dialog's callback writes into the
     * field of the most recently created fragment; it is null after any instance's onDestroy.
     */
    public static EditText languageField;
    /**
     * Cache used by getInstance; because onDestroy clears it, the next getInstance call after a
     * destroy builds a new fragment rather than returning the destroyed one.
     */
    public static AccountSettingsFragment instance;

    /**
     * These per-instance view fields stay null until onActivityCreated binds them, so every method
     * that touches them, including loadSettings, resetAllergies and the save path, needs that call
     * to have run first.
     */
    public Switch newsLetterSwitch;
    public Switch audioSwitch;
    public Switch allergy1Switch;
    public Switch allergy2Switch;
    public Switch allergy3Switch;
    public Switch allergy4Switch;
    public Switch allergy5Switch;
    public Switch allergy6Switch;
    public Switch allergy7Switch;
    public Switch allergy8Switch;
    public Switch allergy9Switch;
    public Switch allergy10Switch;
    public Switch allergy11Switch;
    public Switch allergy12Switch;
    public LinearLayout allergyContainer;
    public LinearLayout allergyListContainer;
    /**
     * Scrolled by updateAllergyList when the allergy list expands.
     */
    public NestedScrollView scrollView;

    /**
     * Creates the fragment on first use and then returns the same object until onDestroy resets
     * instance.
     */
    public static AccountSettingsFragment getInstance() {
        if (instance == null) {
            instance = new AccountSettingsFragment();
        }
        return instance;
    }

    /**
     * Clears every allergy in two passes. Unchecking a checked switch fires its listener, which
     * clears the matching user flag and sets modified; switches that were already unchecked fire
     * nothing, so the direct setters afterwards force all twelve user flags to false even where
     * view and user disagreed. Those direct setters leave the modified flag alone.
     */
    public void resetAllergies() {

        allergy1Switch.setChecked(false);
        allergy2Switch.setChecked(false);
        allergy3Switch.setChecked(false);
        allergy4Switch.setChecked(false);
        allergy5Switch.setChecked(false);
        allergy6Switch.setChecked(false);
        allergy7Switch.setChecked(false);
        allergy8Switch.setChecked(false);
        allergy9Switch.setChecked(false);
        allergy10Switch.setChecked(false);
        allergy11Switch.setChecked(false);
        allergy12Switch.setChecked(false);

        AccountActivity.currentUser.setAllergy1(false);
        AccountActivity.currentUser.setAllergy2(false);
        AccountActivity.currentUser.setAllergy3(false);
        AccountActivity.currentUser.setAllergy4(false);
        AccountActivity.currentUser.setAllergy5(false);
        AccountActivity.currentUser.setAllergy6(false);
        AccountActivity.currentUser.setAllergy7(false);
        AccountActivity.currentUser.setAllergy8(false);
        AccountActivity.currentUser.setAllergy9(false);
        AccountActivity.currentUser.setAllergy10(false);
        AccountActivity.currentUser.setAllergy11(false);
        AccountActivity.currentUser.setAllergy12(false);

    }

    /**
     * Derives the control switch from the twelve allergy switches: on if any is checked, off if
     * none is, then re-syncs the list's visibility.
     */
    public void syncAllergyControl() {

        Switch[] allergies = {
                allergy1Switch,
                allergy2Switch,
                allergy3Switch,
                allergy4Switch,
                allergy5Switch,
                allergy6Switch,
                allergy7Switch,
                allergy8Switch,
                allergy9Switch,
                allergy10Switch,
                allergy11Switch,
                allergy12Switch};

        // The loop stops at the first checked switch. Example: only switch 3 is checked, so
        // indexes 0 and 1 write false, index 2 writes true and breaks, leaving control on; with
        // none checked, all twelve iterations write false.
        for (int i = 0; i < allergies.length; i++) {
            if (allergies[i].isChecked()) {
                // Turning the control switch on fires its listener, which already updates the user
                // and the list; the direct setter on the next line keeps the user correct even
                // when the switch was already on and no listener fired.
                allergyControlSwitch.setChecked(true);
                AccountActivity.currentUser.setControlAllergy(true);

                break;
            } else {
                allergyControlSwitch.setChecked(false);
                AccountActivity.currentUser.setControlAllergy(false);

            }
        }

        // Called again so the list matches the final control state even when setChecked changed
        // nothing and the control listener never ran.
        updateAllergyList();

    }

    /**
     * Expands the allergy list while the control switch is on and collapses it otherwise. The list
     * is looked up through getView on every call, so this works only while the fragment has a
     * view, and it reads the static control switch, which must already be bound.
     */
    public final void updateAllergyList() {

        LinearLayout list = getView().findViewById(R.id.llAllergyList);

        if (allergyControlSwitch.isChecked()) {

            ViewAnimations.expand(list);
            scrollView.smoothScrollTo(0,scrollView.getScrollY());

        } else {

            ViewAnimations.collapse(list);

        }

    }

    /**
     * Copies the current user's values into the views; onResume calls it each time the fragment
     * comes back.
     */
    public void loadSettings() {

        // Set switch on for the saved value
        newsLetterSwitch.setChecked(AccountActivity.currentUser.isNewsLetter());
        // Like the newsletter switch above, CompoundButton fires the listener only when the
        // checked state actually changes, so a switch that already matches keeps whatever track
        // the layout gave it.
        audioSwitch.setChecked(AccountActivity.currentUser.isAudio());

        // The two arrays are parallel: language_names[i] is the label shown for the code in
        // language_values[i].
        String[] languageName = getResources().getStringArray(R.array.language_names);
        String[] languageValue = getResources().getStringArray(R.array.language_values);

        for (int i = 0; i < languageName.length; i++) {

            // Only the first two characters of the stored language are compared, so a value like
            // "de_DE" matches the entry "de"; the language must be non-null and at least two
            // characters long or substring throws. With no match the field keeps its previous
            // text.
            if (AccountActivity.currentUser.getLanguage().substring(0, 2).equals(languageValue[i])) {

                languageField.setText(languageName[i]);

                break;

            }

        }

        // The control and allergy switches show the user's flags. As they match the flags, their
        // listeners leave the user unmodified.
        allergyControlSwitch.setChecked(AccountActivity.currentUser.isControlAllergy());
        allergy1Switch.setChecked(AccountActivity.currentUser.isAllergy1());
        allergy2Switch.setChecked(AccountActivity.currentUser.isAllergy2());
        allergy3Switch.setChecked(AccountActivity.currentUser.isAllergy3());
        allergy4Switch.setChecked(AccountActivity.currentUser.isAllergy4());
        allergy5Switch.setChecked(AccountActivity.currentUser.isAllergy5());
        allergy6Switch.setChecked(AccountActivity.currentUser.isAllergy6());
        allergy7Switch.setChecked(AccountActivity.currentUser.isAllergy7());
        allergy8Switch.setChecked(AccountActivity.currentUser.isAllergy8());
        allergy9Switch.setChecked(AccountActivity.currentUser.isAllergy9());
        allergy10Switch.setChecked(AccountActivity.currentUser.isAllergy10());
        allergy11Switch.setChecked(AccountActivity.currentUser.isAllergy11());
        allergy12Switch.setChecked(AccountActivity.currentUser.isAllergy12());

        // Needed because the control listener, which normally expands or collapses the list, does
        // not run when setChecked leaves the state unchanged.
        updateAllergyList();

    }

    /**
     * Picks the track for a switch state: the resource that the theme attribute attr_color_track
     * resolves to against the host activity when checked, the fixed custom_track drawable when
     * unchecked.
     */
    public final void setTrackColor(Switch switchView, boolean isChecked) {

        if (isChecked) {

            switchView.setTrackResource(UiUtils.resolveThemeResourceId(
                    getActivity(), R.attr.attr_color_track));

        } else {

            switchView.setTrackResource(R.drawable.custom_track);

        }

    }

    /**
     * Opens a single-choice dialog of language names with the user's current language preselected;
     * picking one updates the field and, on a real change, the user.
     */
    public final void showLanguageDialog() {

        // Falls back to the first entry when no code matches.
        int selected = 0;

        final String[] languageName = getResources().getStringArray(R.array.language_names);
        final String[] languageValue = getResources().getStringArray(R.array.language_values);

        // Same two-character match as loadSettings. Example: user language "de_DE" with values
        // {"en", "de"} selects index 1.
        for (int i = 0; i < languageName.length; i++) {

            if (AccountActivity.currentUser.getLanguage().substring(0, 2).equals(languageValue[i])) {

                selected = i;

                break;

            }

        }

        AlertDialog.Builder languageDialog = new AlertDialog.Builder(getActivity(),
                R.style.datepicker);

        languageDialog.setTitle(getResources().getString(R.string.account_language_dialog));
        languageDialog.setSingleChoiceItems(languageName, selected,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        // Goes through the static field, which points at the most recently created
                        // fragment's view.
                        getLanguageField().setText(languageName[item]);

                        // Tapping the language already stored changes nothing; otherwise the user
                        // gets the bare code from language_values, the modified flag and a menu
                        // refresh so the save item can become enabled.
                        if (!AccountActivity.currentUser.getLanguage().substring(0, 2).equals(languageValue[item])) {

                            AccountActivity.currentUser.setLanguage(languageValue[item]);
                            AccountActivity.currentUser.setModified(true);

                            getActivity().invalidateOptionsMenu();

                        }

                        // Closes the dialog right after a selection, so no confirm button is
                        // needed.
                        dialog.cancel();

                    }

                });

        AlertDialog alert = languageDialog.create();

        alert.show();

    }

    /**
     * Binds all views and installs the listeners. It runs before onResume, so when loadSettings
     * sets the switches the listeners already exist and fire for values that differ from the
     * inflated defaults; because they compare with the user first, this initial load does not mark
     * the user modified.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected are not called.
        setHasOptionsMenu(true);

        newsLetterSwitch = getView().findViewById(R.id.swNewsLetter);
        audioSwitch = getView().findViewById(R.id.swAudio);
        languageField = getView().findViewById(R.id.etLanguage);
        // Assigns the static field, so creating a second fragment repoints it away from the first.
        allergyControlSwitch = getView().findViewById(R.id.swAllergyControl);
        allergy1Switch = getView().findViewById(R.id.swAllergy1);
        allergy2Switch = getView().findViewById(R.id.swAllergy2);
        allergy3Switch = getView().findViewById(R.id.swAllergy3);
        allergy4Switch = getView().findViewById(R.id.swAllergy4);
        allergy5Switch = getView().findViewById(R.id.swAllergy5);
        allergy6Switch = getView().findViewById(R.id.swAllergy6);
        allergy7Switch = getView().findViewById(R.id.swAllergy7);
        allergy8Switch = getView().findViewById(R.id.swAllergy8);
        allergy9Switch = getView().findViewById(R.id.swAllergy9);
        allergy10Switch = getView().findViewById(R.id.swAllergy10);
        allergy11Switch = getView().findViewById(R.id.swAllergy11);
        allergy12Switch = getView().findViewById(R.id.swAllergy12);
        scrollView = getView().findViewById(R.id.sv);
        allergyContainer = getView().findViewById(R.id.llAllergy);
        allergyListContainer = getView().findViewById(R.id.llAllergyListContainer);

        // Comparing before writing keeps programmatic setChecked calls that match the user from
        // setting the modified flag; the track color and menu refresh happen on every change
        // either way.
        newsLetterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (AccountActivity.currentUser.isNewsLetter() != isChecked) {

                    AccountActivity.currentUser.setNewsLetter(isChecked);
                    AccountActivity.currentUser.setModified(true);

                }

                setTrackColor(getNewsLetterSwitch(AccountSettingsFragment.this), isChecked);
                getActivity().invalidateOptionsMenu();

            }

        });

        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (AccountActivity.currentUser.isAudio() != isChecked) {

                    AccountActivity.currentUser.setAudio(isChecked);
                    AccountActivity.currentUser.setModified(true);

                }

                setTrackColor(getAudioSwitch(AccountSettingsFragment.this), isChecked);
                getActivity().invalidateOptionsMenu();

            }

        });

        languageField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLanguageDialog();

            }

        });

        // Same pattern as the other switches, plus updateAllergyList so the allergy list expands
        // or collapses with the switch.
        allergyControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (AccountActivity.currentUser.isControlAllergy() != isChecked) {

                    AccountActivity.currentUser.setControlAllergy(isChecked);
                    AccountActivity.currentUser.setModified(true);

                }

                setTrackColor(allergyControlSwitch, isChecked);
                getActivity().invalidateOptionsMenu();

                updateAllergyList();

            }

        });

        // Each of the twelve allergy listeners that follow repeats the newsletter pattern for its
        // own user flag: write and mark modified only on a real difference, then recolor and
        // refresh the menu. None of them touches the control switch; the save path reconciles the
        // two.
        allergy1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (AccountActivity.currentUser.isAllergy1() != isChecked) {

                    AccountActivity.currentUser.setAllergy1(isChecked);
                    AccountActivity.currentUser.setModified(true);

                }
                setTrackColor(getAllergy1Switch(AccountSettingsFragment.this), isChecked);
                getActivity().invalidateOptionsMenu();

            }
        });

        allergy2Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (AccountActivity.currentUser.isAllergy2() != isChecked) {

                    AccountActivity.currentUser.setAllergy2(isChecked);
                    AccountActivity.currentUser.setModified(true);

                }

                setTrackColor(getAllergy2Switch(AccountSettingsFragment.this), isChecked);
                getActivity().invalidateOptionsMenu();

            }

        });

        allergy3Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (AccountActivity.currentUser.isAllergy3() != isChecked) {

                    AccountActivity.currentUser.setAllergy3(isChecked);
                    AccountActivity.currentUser.setModified(true);

                }
                setTrackColor(getAllergy3Switch(AccountSettingsFragment.this), isChecked);
                getActivity().invalidateOptionsMenu();

            }

        });

        allergy4Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (AccountActivity.currentUser.isAllergy4() != isChecked) {

                    AccountActivity.currentUser.setAllergy4(isChecked);
                    AccountActivity.currentUser.setModified(true);

                }

                setTrackColor(getAllergy4Switch(AccountSettingsFragment.this), isChecked);
                getActivity().invalidateOptionsMenu();

            }

        });

        allergy5Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (AccountActivity.currentUser.isAllergy5() != isChecked) {

                    AccountActivity.currentUser.setAllergy5(isChecked);
                    AccountActivity.currentUser.setModified(true);

                }

                setTrackColor(getAllergy5Switch(AccountSettingsFragment.this), isChecked);
                getActivity().invalidateOptionsMenu();

            }

        });

        allergy6Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (AccountActivity.currentUser.isAllergy6() != isChecked) {

                    AccountActivity.currentUser.setAllergy6(isChecked);
                    AccountActivity.currentUser.setModified(true);

                }

                setTrackColor(getAllergy6Switch(AccountSettingsFragment.this), isChecked);
                getActivity().invalidateOptionsMenu();

            }

        });

        allergy7Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (AccountActivity.currentUser.isAllergy7() != isChecked) {

                    AccountActivity.currentUser.setAllergy7(isChecked);
                    AccountActivity.currentUser.setModified(true);

                }

                setTrackColor(getAllergy7Switch(AccountSettingsFragment.this), isChecked);
                getActivity().invalidateOptionsMenu();

            }

        });

        allergy8Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (AccountActivity.currentUser.isAllergy8() != isChecked) {

                    AccountActivity.currentUser.setAllergy8(isChecked);
                    AccountActivity.currentUser.setModified(true);

                }

                setTrackColor(getAllergy8Switch(AccountSettingsFragment.this), isChecked);
                getActivity().invalidateOptionsMenu();

            }

        });

        allergy9Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (AccountActivity.currentUser.isAllergy9() != isChecked) {

                    AccountActivity.currentUser.setAllergy9(isChecked);
                    AccountActivity.currentUser.setModified(true);

                }

                setTrackColor(getAllergy9Switch(AccountSettingsFragment.this), isChecked);
                getActivity().invalidateOptionsMenu();

            }

        });

        allergy10Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (AccountActivity.currentUser.isAllergy10() != isChecked) {

                    AccountActivity.currentUser.setAllergy10(isChecked);
                    AccountActivity.currentUser.setModified(true);

                }

                setTrackColor(getAllergy10Switch(AccountSettingsFragment.this), isChecked);
                getActivity().invalidateOptionsMenu();

            }

        });

        allergy11Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (AccountActivity.currentUser.isAllergy11() != isChecked) {

                    AccountActivity.currentUser.setAllergy11(isChecked);
                    AccountActivity.currentUser.setModified(true);

                }

                setTrackColor(getAllergy11Switch(AccountSettingsFragment.this), isChecked);
                getActivity().invalidateOptionsMenu();

            }

        });

        allergy12Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (AccountActivity.currentUser.isAllergy12() != isChecked) {

                    AccountActivity.currentUser.setAllergy12(isChecked);
                    AccountActivity.currentUser.setModified(true);

                }

                setTrackColor(getAllergy12Switch(AccountSettingsFragment.this), isChecked);
                getActivity().invalidateOptionsMenu();

            }

        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The inflated menu must contain action_save, since onPrepareOptionsMenu looks it up and
        // calls setEnabled on it.
        inflater.inflate(R.menu.menu_application, menu);

        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Runs each time the view is created; it sets the user's BtSet flag before inflating
     * fragment_application without attaching it to the container, leaving that to the fragment
     * manager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AccountActivity.currentUser.setBtSet(true);

        return inflater.inflate(R.layout.fragment_application, container, false);

    }

    /**
     * Only the save action is handled here; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_save) {

            // Asks for confirmation before saving, with OK and Cancel leading to different paths.
            SweetAlertDialog saveDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);

            saveDialog.setContentText(getString(R.string.account_exit_save_request) + "\n");
            saveDialog.setConfirmText(getResources().getString(android.R.string.ok));
            saveDialog.setCancelText(getResources().getString(android.R.string.cancel));
            saveDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog builder) {

                    // Reconciles allergy data before saving: with control on, syncAllergyControl
                    // turns it off when no allergy is checked; with control off, resetAllergies
                    // clears all twelve. Either way saveUserData never sees control on with no
                    // allergies, or allergy flags set while control is off.
                    if (allergyControlSwitch.isChecked()) {

                        syncAllergyControl();

                    } else {

                        resetAllergies();

                    }

                    ((AccountActivity)getActivity()).saveUserData();

                }

            }).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog builder) {

                    // The cancel branch calls no save method: it calls User.retrive with the
                    // activity, closes the dialog and finishes the hosting activity.
                    User.retrive(getActivity());
                    builder.dismiss();

                    getActivity().finish();

                }

            }).show();

            // Returning true marks the item as consumed.
            return true;

        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Save is enabled only when the profile is complete and the user is modified. This
        // runs again after every invalidateOptionsMenu call.
        MenuItem miSave = menu.findItem(R.id.action_save);

        // Enable save only when data are modified
        if (PersonalInfoFragment.isProfileComplete() && AccountActivity.currentUser.isModified()) {

            miSave.setEnabled(true);

        } else {

            miSave.setEnabled(false);

        }

        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Reloading on every resume re-syncs the views with currentUser.
     */
    @Override
    public void onResume() {

        super.onResume();

        loadSettings();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The static fields would otherwise keep this fragment, its views and the gone activity.
        allergyControlSwitch = null;
        languageField = null;
        instance = null;

    }

    /**
     * Returns the static field, which is null after onDestroy of any instance.
     */
    public static EditText getLanguageField() {

        return languageField;

    }

    /**
     * These static helpers read a field or call a method on the fragment passed in; the listeners
     * call them with AccountSettingsFragment.this.
     */
    public static Switch getAudioSwitch(AccountSettingsFragment accountSettingsFragment) {
        return accountSettingsFragment.audioSwitch;
    }

    public static void showLanguageDialogFor(AccountSettingsFragment accountSettingsFragment) {
        accountSettingsFragment.showLanguageDialog();
    }

    public static void updateAllergyListFor(AccountSettingsFragment accountSettingsFragment) {
        accountSettingsFragment.updateAllergyList();
    }

    public static Switch getAllergy1Switch(AccountSettingsFragment accountSettingsFragment) {
        return accountSettingsFragment.allergy1Switch;
    }

    public static Switch getAllergy2Switch(AccountSettingsFragment accountSettingsFragment) {
        return accountSettingsFragment.allergy2Switch;
    }

    public static Switch getAllergy3Switch(AccountSettingsFragment accountSettingsFragment) {
        return accountSettingsFragment.allergy3Switch;
    }

    public static Switch getAllergy4Switch(AccountSettingsFragment accountSettingsFragment) {
        return accountSettingsFragment.allergy4Switch;
    }

    public static Switch getAllergy5Switch(AccountSettingsFragment accountSettingsFragment) {
        return accountSettingsFragment.allergy5Switch;
    }

    public static Switch getNewsLetterSwitch(AccountSettingsFragment accountSettingsFragment) {
        return accountSettingsFragment.newsLetterSwitch;
    }

    public static void setTrackColorFor(AccountSettingsFragment accountSettingsFragment, Switch aSwitch, boolean isChecked) {
        accountSettingsFragment.setTrackColor(aSwitch, isChecked);
    }

    public static Switch getAllergy6Switch(AccountSettingsFragment accountSettingsFragment) {
        return accountSettingsFragment.allergy6Switch;
    }

    public static Switch getAllergy7Switch(AccountSettingsFragment accountSettingsFragment) {
        return accountSettingsFragment.allergy7Switch;
    }

    public static Switch getAllergy8Switch(AccountSettingsFragment accountSettingsFragment) {
        return accountSettingsFragment.allergy8Switch;
    }

    public static Switch getAllergy9Switch(AccountSettingsFragment accountSettingsFragment) {
        return accountSettingsFragment.allergy9Switch;
    }

    public static Switch getAllergy10Switch(AccountSettingsFragment accountSettingsFragment) {
        return accountSettingsFragment.allergy10Switch;
    }

    public static Switch getAllergy11Switch(AccountSettingsFragment accountSettingsFragment) {
        return accountSettingsFragment.allergy11Switch;
    }

    public static Switch getAllergy12Switch(AccountSettingsFragment accountSettingsFragment) {
        return accountSettingsFragment.allergy12Switch;
    }
}

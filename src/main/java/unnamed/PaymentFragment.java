/*
 * Fragment for setting up automatic recharge. onResume rebuilds the recharge amounts from a JSON
 * preference, and onActivityCreated binds the views, the amounts list and the payment-method list.
 * Tapping an amount stores its index and shows its fee. Picking a payment method starts a logo
 * download and opens a threshold dialog, and a valid threshold leads to a confirm dialog that
 * starts the payment with the method's token. The fields carry state between these steps; if no
 * amount was tapped, selectedAmount is still 0 and the first amount is used.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.fentetro.bapp.R;
import com.fentetro.bapp.account.AccountActivity;
import com.fentetro.bapp.classes.Payment;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentFragment extends Fragment implements AccountPaymentAdapter.PaymentClickListener {

	public Switch autoRechargeSwitch;
	public RecyclerView amountsList;
	public LinearLayout paymentContainer;
	/**
	 * Cleared and refilled by loadFees on every onResume; indexed by the tapped position and by
	 * selectedAmount.
	 */
	public ArrayList<AmountItem> amounts = new ArrayList<>();
	public AmountAdapter amountAdapter;
	/**
	 * Index into amounts of the last tapped amount.
	 */
	public int selectedAmount;
	public TextView commissionView;
	/**
	 * Read in onActivityCreated, which runs before onResume, so loadFees sees the value.
	 */
	public Integer decimals;
	public RecyclerView paymentList;
	public AccountPaymentAdapter paymentAdapter;
	public RelativeLayout contentContainer;
	public RelativeLayout emptyContainer;
	/**
	 * Set on the main thread by the LogoDownloadTask of the latest selection, null while it runs or
	 * when its download fails.
	 */
	public Drawable logo = null;
	/**
	 * The task of the latest selection; onPostExecute compares itself against it, so only this
	 * task may set logo.
	 */
	public LogoDownloadTask logoTask;
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_payment, parent, false);
		return view;
	}

	/**
	 * Runs the download off the main thread with the URL passed as the first parameter; the result
	 * is delivered to onPostExecute on the main thread.
	 */
	public class LogoDownloadTask extends AsyncTask<String, Void, Drawable>{

		@Override
		public Drawable doInBackground(String... params) {
			Drawable downloaded = null;
			try {
				String url = params[0];
				// Any failure only prints the stack trace, and no logo is returned.
				InputStream is = new URL(url).openStream();
				downloaded = Drawable.createFromStream(is, null);
				is.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return downloaded;
		}

		@Override
		public void onPostExecute(Drawable downloaded) {
			// A task of an earlier selection that ends late leaves the logo alone.
			if (this == logoTask) {
				logo = downloaded;
			}
		}

	}
	/**
	 * threshold is the one entered in showThresholdDialog. The selectedAmount parameter, not the
	 * field, picks the amount shown.
	 */
	public final void showConfirmDialog(final int selectedAmount, int threshold, final Payment payment){

		// Custom-image type, so the downloaded logo becomes the dialog image if it has already
		// arrived.
		final SweetAlertDialog dialogBuilder = new SweetAlertDialog(getActivity(), SweetAlertDialog.CUSTOM_IMAGE_TYPE);
		if(logo != null) {
			dialogBuilder.setCustomImage(logo);
		}
		// Currency symbol from the "valuta" preference, with the euro sign as default, appended to
		// both numbers; for example, amount 10 and threshold 5 read "conf1 10€ conf2 5€".
		String valuta = ((AccountActivity)getActivity()).getAppPreferences().getString("valuta", "\u20ac");
		String dialogName = getString(R.string.account_recharge_conf1) + " " + amounts.get(selectedAmount).getAmount() + valuta + " " +
				getString(R.string.account_recharge_conf2) + " " + threshold + valuta;

		dialogBuilder.setContentText(dialogName + "\n");
		dialogBuilder.setConfirmText(getResources().getString(android.R.string.ok));
		dialogBuilder.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog dialog) {
				// Hands the chosen method's token to the activity, which starts the payment.
				dialog.dismissWithAnimation();
				((AccountActivity)getActivity()).startPayment(payment.getToken());
			}
		});
		dialogBuilder.setCancelText(getResources().getString(android.R.string.cancel));
		dialogBuilder.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog dialog) {
				// Clearing the selection lets the same method be picked again.
				paymentAdapter.setSelectedPosition(RecyclerView.NO_POSITION);
				dialog.dismiss();
			}
		});
		// Not cancelable, so the dialog closes only through its own buttons.
		dialogBuilder.setCancelable(false);
		dialogBuilder.show();
	}
	/**
	 * Asks for a whole-number threshold in the currency unit and passes it on only when its value
	 * in cents is within the maxcredit preference. Otherwise the field is cleared, turned red and
	 * given an invalid hint.
	 */
	public void showThresholdDialog(final Payment payment){
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setTextColor(Color.GRAY);
		input.setHintTextColor(Color.parseColor("#F44336"));

		InputFilter[] filters = new InputFilter[1];
		// Five digits cap the entry at 99999; times 100 that is at most 9999900, well inside int
		// range.
		filters[0] = new InputFilter.LengthFilter(5);
		input.setFilters(filters);

		final SweetAlertDialog dialogBuilder = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
				.setTitleText(getString(R.string.account_threshold_title))
				.setConfirmText(getResources().getString(android.R.string.ok))
				.setCustomView(input);
		dialogBuilder.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog dialog) {
				// Empty input gets the same red background and hint as an over-limit value.
				if(!input.getText().toString().isEmpty()) {

						// the entered threshold is compared in cents against the maximum credit
						if (Integer.parseInt(input.getText().toString())*100 <= ((AccountActivity) getActivity()).getAppPreferences().getInt("maxcredit", 0)) {

							dialog.dismissWithAnimation();
							// Uses the selectedAmount field, the amount tapped last, and parses
							// the text again.
							showConfirmDialog(selectedAmount, Integer.parseInt(input.getText().toString()), payment);

						} else {
							input.setBackgroundResource(R.drawable.editext_bg_red);
							input.setText("");
							input.setHint(getString(R.string.account_threshold_hint_invalid));
						}


				}else {
					input.setBackgroundResource(R.drawable.editext_bg_red);
					input.setText("");
					input.setHint(getString(R.string.account_threshold_hint_invalid));
				}
			}
		});
		dialogBuilder.setCancelText(getResources().getString(android.R.string.cancel));
		dialogBuilder.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog dialog) {
				dialog.dismiss();
				// Clears the selection and refreshes the whole list, so the highlight disappears.
				paymentAdapter.setSelectedPosition(RecyclerView.NO_POSITION);
				paymentAdapter.notifyDataSetChanged();
			}
		});
		dialogBuilder.setCancelable(false);
		dialogBuilder.show();
	}
	@Override
	public void onPaymentSelected(Payment payment) {
		// A new task is started on each selection, and the threshold dialog opens without waiting,
		// so the confirm dialog shows this method's logo if it has arrived by then.
		logo = null;
		// Replacing the reference makes any task still running from an earlier selection fail its
		// this == logoTask check.
		logoTask = new PaymentFragment.LogoDownloadTask();
		logoTask.execute(new String[] { payment.getUrl() });
		showThresholdDialog(payment);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		amountsList = getView().findViewById(R.id.rvAmounts);
		paymentList = getView().findViewById(R.id.recyclerViewPayment);
		autoRechargeSwitch = getView().findViewById(R.id.swActiveRichargeAutomatic);
		paymentContainer = getView().findViewById(R.id.llContainerPayment);
		contentContainer = getView().findViewById(R.id.rlContainer);
		emptyContainer = getView().findViewById(R.id.rlEmptyContainer);
		commissionView = getView().findViewById(R.id.tvCommission);
		hideKeyboard();

		decimals = ((AccountActivity)getActivity()).getAppPreferences().getInt("decimali", 2);

        // Checked once here: with no payment methods, the empty container replaces the content.
        if(AccountActivity.payments.size() == 0) {
            contentContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
        } else {
            contentContainer.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        }

		// Checking shows the payment container and the amounts list with a pulse and a green
		// track. Unchecking hides the payment container and restores the default track.
		autoRechargeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					paymentContainer.setVisibility(View.VISIBLE);
					amountsList.setVisibility(View.VISIBLE);
					YoYo.with(Techniques.Pulse).duration(500).delay(100).playOn(amountsList);
					autoRechargeSwitch.setTrackResource(R.drawable.green_track);

				}
				else {
					paymentContainer.setVisibility(View.GONE);
					autoRechargeSwitch.setTrackResource(R.drawable.custom_track);
				}
			}
		});
		amountsList.addOnItemTouchListener(new RecyclerItemTouchListener(getActivity(), amountsList, new ItemClickListener() {
			@Override
			public void onClick(View v, int position) {

				selectedAmount = position;
				paymentList.setVisibility(View.VISIBLE);
				AmountItem item = amounts.get(position);
				// compareTo rather than equals, so a fee of 0.00 counts as zero just like 0. A
				// nonzero fee is shown with the currency symbol; otherwise the view keeps its
				// space but turns invisible.
				if(item.getPaypalCommission().compareTo(BigDecimal.ZERO) != 0){
					commissionView.setVisibility(View.VISIBLE);
					YoYo.with(Techniques.Pulse).duration(500).delay(100).playOn(commissionView);
					String comm = getString(R.string.braintree_fee) + " " + item.getPaypalCommission() + ((AccountActivity)getActivity()).getAppPreferences().getString("valuta", "\u20ac");
					commissionView.setText(comm);
				}else{
					commissionView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onLongClick(View v, int position) {
			}
		}));
		// The adapter holds the same list object that onResume clears and loadFees refills.
		amountAdapter = new AmountAdapter(getActivity(), amounts);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		amountsList.setLayoutManager(layoutManager);
		amountsList.setAdapter(amountAdapter);
		paymentList.setLayoutManager(new LinearLayoutManager(getActivity()));
		paymentList.setItemAnimator(new RecyclerItemAnimator());
		// Passing this fragment as the click listener routes a payment-method pick to
		// onPaymentSelected.
		paymentAdapter = new AccountPaymentAdapter(getActivity(), AccountActivity.payments, PaymentFragment.this);
		paymentList.setAdapter(paymentAdapter);

	}
	public final void hideKeyboard() {
		// Check if no view has focus:
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			// Hides the soft keyboard through the focused view's window token; nothing happens
			// when no view has focus.
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}


	/**
	 * Parses the "tagliRic" preference as a JSON array of objects with amount and fee, and appends
	 * one AmountItem per entry to amounts.
	 */
	public final void loadFees() {
		try {
			JSONArray jsonArray = new JSONArray(((AccountActivity) getActivity()).getAppPreferences().getString("tagliRic", ""));
			UiUtils.decimalFormatFor(decimals);
			String[] values = new String[jsonArray.length()];
			String[] fees = new String[jsonArray.length()];
			BigDecimal[] valuesBD = new BigDecimal[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				values[i] = String.valueOf(jsonObject.optInt("amount"));
				// The amount's own decimal text, so 10.1 stays 10.1 and 5 stays 5.
				valuesBD[i] = new BigDecimal(jsonObject.optString("amount"));
				// fee may arrive as a JSON integer, double or string and is turned into text in
				// each case. For example, 1.5 becomes "1.5" and is set as the commission, while 0
				// becomes "0" and leaves the commission unset.
				Object fee = jsonObject.get("fee");
				if (fee instanceof Integer) {
					fees[i] = String.valueOf(jsonObject.optInt("fee"));
                } else if (fee instanceof Double) {
					fees[i] = String.valueOf(jsonObject.optDouble("fee"));
                } else if (fee instanceof String) {
					fees[i] = jsonObject.optString("fee");
				}
				AmountItem amountItem = new AmountItem();

				amountItem.setAmount(valuesBD[i]);
				if(!fees[i].equals("0")) {
					amountItem.setPaypalCommission(new BigDecimal(fees[i]));
				}
				amounts.add(amountItem);
			}
		} catch (Exception e) {
			// Any exception, such as unparsable preference text or a missing key, closes the whole
			// activity.
			getActivity().finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared first, so each resume replaces the amounts instead of appending a second copy.
		amounts.clear();
		loadFees();
	}

	public static PaymentFragment newInstance() {

		return new PaymentFragment();
	}

}

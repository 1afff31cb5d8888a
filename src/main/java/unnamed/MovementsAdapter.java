/*
 * Expandable-list adapter over a list of Movimenti in which each record is one group whose single
 * child is the same record: the group row shows a summary and the child row the details. Both row
 * builders classify a record the same way, by its four amounts (lrdacc, impacc, lrdadd, impadd),
 * then flgshow, btname, idPaypal and dataini. From that they pick a label and an icon name,
 * resolve the name to a drawable id through setIcon, format the movement time through parseDate,
 * and read the currency symbol from the application's encrypted preferences. A tap on a child's
 * coordinates goes to openMap.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.bumptech.glide.Glide;
import com.fentetro.bapp.MyApplication;
import com.fentetro.bapp.R;
import com.fentetro.bapp.classes.Movimenti;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import androidx.core.content.ContextCompat;

public class MovementsAdapter extends BaseExpandableListAdapter
{
	public Context context;
	public List<Movimenti> movements;
	/**
	 * dateFormat is built from this pattern when the field is initialised, so assigning a new
	 * pattern later leaves dateFormat unchanged.
	 */
	public String dateFormatPattern = "dd MMMM - HH:mm";
	/**
	 * Groups thousands and always prints two decimals, using the default locale's separators, e.g.
	 * 1234.5 becomes 1,234.50 in an English locale.
	 */
	public DecimalFormat priceFormat = new DecimalFormat("#,##0.00");
	public SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);

	public MovementsAdapter(Context context, List<Movimenti> movements)
	{
		this.context = context;
		this.movements = movements;
	}

	/**
	 * Turns the compact stored form (eight date digits, a space, six time digits) into a Date; on
	 * a ParseException it prints the trace and returns null.
	 */
	public final Date parseDate(String date)
	{
		String pattern = "yyyyMMdd HHmmss";
		DateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		Date dateformatted = null;

		try
		{
			dateformatted = format.parse(date);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return dateformatted;
	}

	/**
	 * Tinting depends only on the name: "ic_a" (4 characters) is tinted gray, while "ic_ric_cash"
	 * has its filter cleared. The filter is cleared explicitly because rows are recycled, so a
	 * tint set for an earlier record would otherwise stay.
	 */
	public final void setIcon(int iconResId, ImageView iconView, String iconName)
	{
		// short names and the placeholder icons are tinted gray
		if (iconName.length() > 5 && !iconName.equals("ic_gift_mov") && !iconName.equals("ic_vuoto"))
		{
			iconView.clearColorFilter();
		}
		else
		{
			iconView.setColorFilter(ContextCompat.getColor(context, R.color.iconGray));
		}

		Glide.with(context).load(iconResId).into(iconView);
	}

	/**
	 * Restricts the geo intent to the maps package, so when that app is missing, startActivity
	 * throws ActivityNotFoundException and the catch shows the error dialog instead.
	 */
	public final void openMap(String position)
	{
		try
		{
			String url = "geo:0,0?q=" + position.trim();
			Uri gmmIntentUri = Uri.parse(url);
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			mapIntent.setPackage("com.google.android.apps.maps");
			context.startActivity(mapIntent);
		}
		catch (Exception ex)
		{
			new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
			.setContentText(context.getString(R.string.movements_map_error) + "\n")
			.show();
		}
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// getChild ignores childPosition, so this is the same record as the group.
		final Movimenti movement = (Movimenti)getChild(groupPosition, childPosition);

		View row = convertView;

		// convertView is reused when present, so every view state below is set on every branch, to
		// overwrite what an earlier record left.
		if(row==null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.row_movements_child, null);
		}

		ImageView ivDescIcon = row.findViewById(R.id.ivDescIcon);
		ImageView ivLocation = row.findViewById(R.id.ivLocation);
		TextView tvDesc = row.findViewById(R.id.tvDesc);
		TextView tvPrice = row.findViewById(R.id.tvDescPrice);
		TextView tvDate = row.findViewById(R.id.tvDescDate);
		TextView tvType = row.findViewById(R.id.tvMovementType);
		TextView tvLocation = row.findViewById(R.id.tvLocation);
		RatingBar ratingBar = row.findViewById(R.id.ratingBar);
		RelativeLayout ratingBarContainer = row.findViewById(R.id.ratingBarContainer);
		RelativeLayout rlLocationContainer = row.findViewById(R.id.rlLocationContainer);

		// Every branch below assigns icon, so getIdentifier never receives null.
		String icon = null;

		// Non-zero acc amounts mark a credit, shown with "+". Non-zero add amounts mark a debit,
		// shown with "-". When all four are zero the row takes the empty icon.
		if(movement.getLrdacc()==0.0 && movement.getImpacc()==0.0) //conto non toccato
		{
			if(movement.getLrdadd()==0.0 && movement.getImpadd()==0.0) //conto non toccato
			{
				tvType.setText("");
				icon = "ic_vuoto";
			}
			else //conto toccato
			{
				if(movement.getFlgshow()==1)//bonus
				{
					tvType.setText(context.getResources().getString(R.string.movments_storno));
					icon = "ic_gift_mov";
				}
				else
				{
					// Takes the third-from-last character of btname and accepts it only if it is A
					// to D, e.g. "X1B07" gives substring(2,3) = "B" and the icon "ic_b".
					if(movement.getBtname().length()>2 && movement.getBtname().substring(movement.getBtname().length()-3, movement.getBtname().length()-2).matches("[A-D]"))
					{
						icon = "ic_"+movement.getBtname().substring(movement.getBtname().length()-3, movement.getBtname().length()-2).toLowerCase(Locale.getDefault());
						tvType.setText(UiUtils.getDescription(context, movement.getBtname(), false));
					}
					else
					{
						tvType.setText(UiUtils.getDescription(context, movement.getBtname(), false));
						icon = "ic_vuoto";
					}
				}
			}
		}
		else //conto toccato
		{
			if(movement.getFlgshow()==1)//bonus
			{
				tvType.setText(context.getResources().getString(R.string.movments_gift));
				icon = "ic_gift_mov";
			}
			else //ricarica
			{
				tvType.setText(context.getResources().getString(R.string.movments_recharge));
				icon = movement.getIdPaypal().isEmpty() ? "ic_ric_cash" : "ic_ric_card";
			}

			// Checked after the bonus/recharge choice, so a non-empty dataini overrides both the
			// label and the icon set just above.
			if(!movement.getDataini().isEmpty()) //scad
			{
				tvType.setText(context.getResources().getString(R.string.movments_recharge_exp));
				icon = "ic_scad_mov";
			}
		}

		setIcon(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()), ivDescIcon, icon);

		// Requires oramov to have at least six characters; its first six are joined to datamov to
		// match parseDate's pattern.
		tvDate.setText(dateFormat.format(parseDate(movement.getDatamov() + " " + movement.getOramov().substring(0, 6))));

		String more = "";

		if(movement.getLrdacc()==0.0 && movement.getImpacc()==0.0) //conto non toccato
		{
			if(movement.getLrdadd()==0.0 && movement.getImpadd()==0.0) //conto non toccato
			{
				tvPrice.setText("");
			}
			else //conto toccato
			{
				String euro = getPreferences().getString("valuta", "€");
				tvPrice.setText("- " + euro + " " + priceFormat.format(movement.getImpadd()));
				tvPrice.setTextColor(ContextCompat.getColor(context, R.color.custom_float_bg));

				// Example: lrdadd 10 and impadd 8 with sconto 20 show "- € 8.00" and a detail of
				// purch1, purch2 " 20%" and purch3 " € 10.00". With sconto 0 the percentage part
				// is left out.
				if(movement.getImpadd() - movement.getLrdadd() != 0) //mostro il dettaglio dello sconto
				{
					String discountAnalysis = context.getString(R.string.movments_purch1);

					if(movement.getSconto() != 0)
					{
						discountAnalysis += context.getString(R.string.movments_purch2) + " " + movement.getSconto() + "%";
					}

					discountAnalysis += context.getString(R.string.movments_purch3) + " " + getPreferences().getString("valuta", "€") + " " + priceFormat.format(movement.getLrdadd());
					more = discountAnalysis;
				}
			}
		}
		else //conto toccato
		{
			String euro = getPreferences().getString("valuta", "€");
			tvPrice.setText("+ " + euro + " " + priceFormat.format(movement.getImpacc()));
			tvPrice.setTextColor(ContextCompat.getColor(context, R.color.switch_green));


			// The extra "59" fills the seconds, so orafin must supply hours and minutes for the
			// six-digit time field to parse. The expiry suffix is added only once the current time
			// is after that moment.
			if(!movement.getDataini().isEmpty() && !movement.getDatafin().isEmpty() && !movement.getOrafin().isEmpty()) //scad
			{
				Format hoursFollowedByMinutes = DateFormats.getTimeFormat(context);
				Format fullDate = DateFormats.getDateFormat(context);

				Date dateTo = parseDate(movement.getDatafin() + " " + movement.getOrafin() + "59");
				Date now = new Date();

				more = context.getString(R.string.movments_exp1) + " " +
					   fullDate.format(dateTo) + " " +
					   context.getString(R.string.movments_exp2) + " " +
					   hoursFollowedByMinutes.format(dateTo);

				if(now.after(dateTo)) more += context.getString(R.string.movments_exp3);

				// For expiring credits the shown amount switches from impacc to lrdacc.
				tvPrice.setText("+ " + euro + " " + priceFormat.format(movement.getLrdacc()));
			}
		}

		// more stays empty unless the discount or expiry branch above filled it.
		tvDesc.setText(movement.getNota() + more);

		// Widths are 0 with weights, so the space is shared by weight: without feedback the
		// location box takes all of it (10), otherwise the two boxes split it 5 and 5. These
		// LinearLayout params assume a LinearLayout parent.
		if(movement.getFeedbck()==0)
		{
			ratingBarContainer.setVisibility(View.GONE);
			ratingBarContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
			rlLocationContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 10));
		}
		else
		{
			ratingBarContainer.setVisibility(View.VISIBLE);
			ratingBar.setRating(movement.getFeedbck());

			ratingBarContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5));
			rlLocationContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5));
		}

		//LOCATION SHIT

		if(movement.getLat() == 0.0 && movement.getLon() == 0.0)
		{
			tvLocation.setText(context.getString(R.string.movments_gps));
			ivLocation.setImageResource(R.drawable.marker_no_position);
			tvLocation.setTextColor(ContextCompat.getColor(context, R.color.album_title));
			tvLocation.setOnClickListener(null);
		}
		else
		{
			tvLocation.setText(movement.getLat() + "," + movement.getLon());
			ivLocation.setImageResource(R.drawable.marker);
			tvLocation.setTextColor(ContextCompat.getColor(context, R.color.endColor));

			// The listener captures the final movement of this bind, so a tap opens that record's
			// coordinates.
			tvLocation.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openMap(movement.getLat() + "," + movement.getLon());
				}
			});
		}

		return row;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		Movimenti movement = (Movimenti)getGroup(groupPosition);
		String icon = null;

		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_movements_parent, null);
		}

		ImageView ivIcon = convertView.findViewById(R.id.icon);
		ImageView ivAlert = convertView.findViewById(R.id.ivAlert);
		TextView tvMovementType = convertView.findViewById(R.id.tvMovement);
		TextView tvAmount = convertView.findViewById(R.id.tvAmount);
		TextView tvDate = convertView.findViewById(R.id.tvDate);
		RatingBar ratingBar = convertView.findViewById(R.id.ratingBar);

		tvMovementType.setText(movement.getNota());

		// Same classification as the child row, except that debit records with an idPaypal value
		// are labelled as a refund with the card icon.
		if(movement.getLrdacc() == 0.0 && movement.getImpacc() == 0.0) //conto non toccato
		{
			if(movement.getLrdadd() == 0.0 && movement.getImpadd() == 0.0) //conto non toccato
			{
				icon = "ic_vuoto";
			}
			else //conto toccato
			{
				if(movement.getFlgshow() == 1) //bonus
				{
					tvMovementType.setText(context.getResources().getString(R.string.movments_storno));
					icon = "ic_gift_mov";
				}
				else
				{
					if(movement.getBtname().length() > 2 && movement.getBtname().substring(movement.getBtname().length() - 3, movement.getBtname().length() - 2).matches("[A-D]"))
					{
						icon = "ic_" + movement.getBtname().substring(movement.getBtname().length() - 3, movement.getBtname().length() - 2).toLowerCase(Locale.getDefault());
						tvMovementType.setText(UiUtils.getDescription(context, movement.getBtname(), false));

						if(!movement.getIdPaypal().isEmpty())
						{
							tvMovementType.setText(context.getResources().getString(R.string.movments_refund));
							icon = "ic_ric_card";
						}
					}
					else
					{
						tvMovementType.setText(UiUtils.getDescription(context, movement.getBtname(), false));

						if(movement.getIdPaypal().isEmpty())
						{
							icon = "ic_vuoto";
						}
						else
						{
							tvMovementType.setText(context.getResources().getString(R.string.movments_refund));
							icon = "ic_ric_card";
						}
					}
				}
			}
		}
		else //conto toccato
		{
			if(movement.getFlgshow() == 1) //bonus
			{
				tvMovementType.setText(context.getString(R.string.movments_gift));
				icon = "ic_gift_mov";
			}
			else //ricarica
			{
				tvMovementType.setText(context.getString(R.string.movments_recharge));
				icon = movement.getIdPaypal().isEmpty() ? "ic_ric_cash" : "ic_ric_card";
			}

			if(!movement.getDataini().isEmpty()) //scad
			{
				tvMovementType.setText(context.getResources().getString(R.string.movments_recharge_exp));
				icon = "ic_scad_mov";
			}
		}

		// The alert shows whenever an acc or add pair differs, e.g. lrdadd 10 against impadd 8.
		if((movement.getLrdacc() - movement.getImpacc() == 0) && (movement.getLrdadd() - movement.getImpadd() == 0))
		{
			ivAlert.setVisibility(View.GONE);
		}
		else
		{
			ivAlert.setVisibility(View.VISIBLE);
		}

		setIcon(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()), ivIcon, icon);

		tvDate.setText(dateFormat.format(parseDate(movement.getDatamov() + " " + movement.getOramov().substring(0, 6))));

		// Hiding the rating bar frees room, so the label may grow to 200 dp instead of 100 dp.
		if(movement.getFeedbck() == 0)
		{
			ratingBar.setVisibility(View.GONE);
			tvMovementType.setMaxWidth(dpToPx(200));
		}
		else
		{
			ratingBar.setVisibility(View.VISIBLE);
			ratingBar.setRating(movement.getFeedbck());
			tvMovementType.setMaxWidth(dpToPx(100));
		}

		if(movement.getLrdacc() == 0.0 && movement.getImpacc() == 0.0) //conto non toccato
		{
			if(movement.getLrdadd() == 0.0 && movement.getImpadd() == 0.0) //conto non toccato
			{
				tvAmount.setText("");
			}
			else //conto toccato
			{
				// Unlike the child row, the currency symbol follows the amount with no space, e.g.
				// "- 8.00€".
				tvAmount.setText("- " + priceFormat.format(movement.getImpadd()) + getPreferences().getString("valuta", "€"));
				tvAmount.setTextColor(ContextCompat.getColor(context, R.color.custom_float_bg));
			}
		}
		else //conto toccato
		{
			tvAmount.setText("+ " + priceFormat.format(movement.getImpacc()) + getPreferences().getString("valuta", "€"));
			tvAmount.setTextColor(ContextCompat.getColor(context, R.color.switch_green));
		}

		return convertView;
	}

	/**
	 * Uses the system display density and truncates, e.g. 100 dp at density 2.75 gives 275 px.
	 */
	public static int dpToPx(int dp)
	{
		return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public final SharedPreferences getPreferences()
	{
		// Needs the application object to be MyApplication, or the cast throws ClassCastException.
		return ((MyApplication) context.getApplicationContext()).getEncryptedPreferences();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return movements.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Always one child per group, which is the group record itself.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return movements.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return movements.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Ids are plain positions, which is why hasStableIds reports false.
		return groupPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}
}

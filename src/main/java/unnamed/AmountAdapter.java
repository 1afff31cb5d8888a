/*
 * Shows AmountItem values as tappable labels and remembers one selected index. Each bind reads the
 * number of decimals and the currency suffix from the host activity's app preferences, so the
 * context must really be a ThemedAppCompatActivity. A tap stores the position and rebinds all rows
 * so that only that row is highlighted. When the host is a BraintreeActivity, the tap also passes
 * the position and item to selectAmount.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentetro.bapp.R;
import com.fentetro.bapp.ThemedAppCompatActivity;
import com.fentetro.bapp.payment.BraintreeActivity;

import java.util.ArrayList;

/**
 * The horizontal list of recharge amounts. A tap highlights the amount and, on BraintreeActivity,
 * selects it there. The context must be a ThemedAppCompatActivity.
 */
public class AmountAdapter extends RecyclerView.Adapter<AmountAdapter.AmountViewHolder> {

    public Context context;
    public ArrayList<AmountItem> amounts;
    /**
     * NO_POSITION means no amount is highlighted at first.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;

    public AmountAdapter(Context context, ArrayList<AmountItem> amounts) {
        this.context = context;
        this.amounts = amounts;
    }

    @Override
    public AmountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AmountViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_amount, parent, false));
    }

    @Override
    public void onBindViewHolder(AmountViewHolder holder, final int position) {
        final AmountItem item = amounts.get(position);
        ThemedAppCompatActivity activity = (ThemedAppCompatActivity) context;
        // The amount is formatted by UiUtils.decimalFormatFor using the "decimali" preference (2
        // when unset), then followed by the "valuta" preference, which falls back to a default
        // currency symbol.
        holder.amountView.setText(UiUtils.decimalFormatFor(activity.getAppPreferences().getInt("decimali", 2)).format(item.getAmount())
                + activity.getAppPreferences().getString("valuta", "\u20ac"));
        // Both branches set the background and the text color, so a recycled view never keeps a
        // stale highlight.
        if (selectedPosition == position) {
            holder.amountView.setBackgroundResource(UiUtils.resolveThemeResourceId(activity, R.attr.attr_btn_radius_col));
            holder.amountView.setTextColor(Color.WHITE);
        } else {
            holder.amountView.setBackgroundResource(R.drawable.btn_radius);
            holder.amountView.setTextColor(Color.GRAY);
        }
        holder.amountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                // Rebinding every row moves the highlight from the old amount to the new one.
                notifyDataSetChanged();
                // Under any other host the tap only changes the highlight.
                if (context instanceof BraintreeActivity) {
                    ((BraintreeActivity) context).selectAmount(position, item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return amounts.size();
    }

    public static class AmountViewHolder extends RecyclerView.ViewHolder {
        public TextView amountView;

        public AmountViewHolder(View view) {
            super(view);
            amountView = view.findViewById(R.id.tvAmount);
        }
    }
}

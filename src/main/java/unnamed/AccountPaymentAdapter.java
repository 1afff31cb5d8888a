/*
 * Binds Payment objects into PaymentAdapter.PaymentCardViewHolder rows and keeps one selected row
 * in selectedPosition. A tap on the row surface stores that row's position, rebinds every row so
 * the highlight moves, and then calls onPaymentSelected. The delete button calls
 * confirmDeletePayment only when the context is an AccountActivity. The context must be an
 * Activity whenever the selected row is bound, because its background is resolved from the
 * activity's theme.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fentetro.bapp.R;
import com.fentetro.bapp.account.AccountActivity;
import com.fentetro.bapp.classes.Payment;

import java.util.ArrayList;

/**
 * PaymentFragment's list of saved payment methods, in PaymentAdapter's saved-method row. A tap
 * highlights the method and hands it to the listener; the delete button behind the swipe asks
 * AccountActivity to delete it.
 */
public class AccountPaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.PaymentCardViewHolder> {

    public Context context;
    public ArrayList<Payment> payments;
    public PaymentClickListener listener;
    /**
     * NO_POSITION matches no row, so nothing is highlighted until a tap or a call to
     * setSelectedPosition.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;

    public AccountPaymentAdapter(Context context, ArrayList<Payment> payments, PaymentClickListener listener) {
        this.context = context;
        this.payments = payments;
        this.listener = listener;
    }

    /**
     * Takes effect only on the next bind; the caller has to notify the adapter itself.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public PaymentAdapter.PaymentCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PaymentAdapter.PaymentCardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_payment, parent, false));
    }

    @Override
    public void onBindViewHolder(PaymentAdapter.PaymentCardViewHolder holder, final int position) {
        final Payment payment = payments.get(position);
        holder.nameView.setText(payment.getName());
        holder.numberView.setText(payment.getNumber());
        holder.expireView.setText(payment.getExpire());
        // Saved methods show no commission, so this view is always hidden here.
        holder.commissionView.setVisibility(View.GONE);
        // Glide is called only for a non-blank URL; otherwise the image view is left as it is.
        if (payment.getUrl() != null && !payment.getUrl().trim().isEmpty()) {
            Glide.with(context).load(payment.getUrl()).into(holder.typeImage);
        }
        // The selected row gets white text on the theme's attr_btn_radius_col background, and
        // every other row gets gray text on btn_radius.
        int textColor = selectedPosition == position ? Color.WHITE : Color.GRAY;
        holder.swipeLayout.setBackgroundResource(selectedPosition == position
                ? UiUtils.resolveThemeResourceId((Activity) context, R.attr.attr_btn_radius_col) : R.drawable.btn_radius);
        holder.nameView.setTextColor(textColor);
        holder.numberView.setTextColor(textColor);
        holder.expireView.setTextColor(textColor);

        // position is captured at bind time, and the click handler stores it as the selection.
        holder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                // A full rebind clears the old highlight as well as drawing the new one.
                notifyDataSetChanged();
                listener.onPaymentSelected(payment);
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under any other host the delete button does nothing.
                if (context instanceof AccountActivity) {
                    ((AccountActivity) context).confirmDeletePayment(payment);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    public interface PaymentClickListener {
        void onPaymentSelected(Payment payment);
    }
}

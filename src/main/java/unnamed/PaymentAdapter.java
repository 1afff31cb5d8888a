/*
 * Feeds a RecyclerView with either saved payment cards or, when the list is null, one row per
 * payment method whose static flag in BraintreeActivity is "s" or "p" in any case. getItemCount
 * and getItemViewType walk the same six flags in the same fixed order, so a position maps back to
 * one method. onCreateViewHolder inflates the layout and holder for that type. onBindViewHolder
 * fills names, icons and a commission surcharge from BraintreeActivity.selectedAmount, and wires
 * clicks back to the hosting activity. Selection lives in the static selectedPosition: a click
 * stores the row's position and calls notifyDataSetChanged so every bound row repaints its
 * highlight. Card rows can be swiped through the item manager of RecyclerSwipeAdapter to reveal a
 * delete button.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.fentetro.bapp.R;
import com.fentetro.bapp.classes.Payment;
import com.fentetro.bapp.payment.BraintreeActivity;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * RecyclerSwipeAdapter supplies mItemManger, which the card rows use to track and close open swipe
 * layouts; getSwipeLayoutResourceId tells it which child view of a row is the SwipeLayout.
 */
public class PaymentAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

    /**
     * Used for Glide loads and resources, and cast to BraintreeActivity during binding to read app
     * preferences and resolve themed drawables; click callbacks reach the activity only after an
     * instanceof check.
     */
    public Context context;
    /**
     * Null selects method-list mode, where rows come from the static flags of BraintreeActivity;
     * non-null makes every row a saved payment card bound from this list by position.
     */
    public ArrayList<Payment> payments;

    /**
     * Static, so the highlight is shared by every instance of this adapter. NO_POSITION means no row
     * is highlighted. Any click handler sets it to the row's bind-time position.
     */
    public static int selectedPosition = RecyclerView.NO_POSITION;

    public PaymentAdapter(Context ctx, ArrayList<Payment> payments) {
        this.context = ctx;
        this.payments = payments;
        // Because the field is static, creating any new adapter clears the highlight for every
        // instance, so a fresh list starts with no row selected.
        selectedPosition = RecyclerView.NO_POSITION;
    }


    /**
     * In method-list mode this counts one row per enabled method, where a flag is enabled when its
     * lowercase form is "s" or "p", so "S" and "P" count as well. The flags and their order must
     * stay in step with getItemViewType, which turns a position back into a method. Example: if
     * only typeBraintree is "P" and typeAxerve is "s", the count is 2.
     */
    @Override
    public int getItemCount() {

        int counter = 0;

        if(payments == null) {

            if (BraintreeActivity.typeBraintree.toLowerCase().equals("s") || BraintreeActivity.typeBraintree.toLowerCase().equals("p"))
                    counter++;

            if (BraintreeActivity.typeSatispay.toLowerCase().equals("s") || BraintreeActivity.typeSatispay.toLowerCase().equals("p"))
                counter++;

            if (BraintreeActivity.typeSetefi.toLowerCase().equals("s") || BraintreeActivity.typeSetefi.toLowerCase().equals("p"))
                counter++;
            if (BraintreeActivity.typeAxerve.toLowerCase().equals("s") || BraintreeActivity.typeAxerve.toLowerCase().equals("p"))
                counter++;

            if (BraintreeActivity.typePaygate.toLowerCase().equals("s") || BraintreeActivity.typePaygate.toLowerCase().equals("p"))
                counter++;

            if (BraintreeActivity.enableAdyen.toLowerCase().equals("s") || BraintreeActivity.enableAdyen.toLowerCase().equals("p"))
                counter++;
        }
        else{
            // With a saved list the method flags are ignored and the row count is simply the list
            // size.
            counter = payments.size();
        }

        return counter;
    }



    /**
     * Walks the enabled methods in the same order as getItemCount, with index counting the enabled
     * methods already passed; the first enabled method whose slot equals position wins. The type
     * numbers do not follow that order: Braintree is 0, Satispay 2, Setefi 3, Axerve 6, Paygate 4,
     * Adyen 5, and 1 means a saved card.
     */
    @Override
    public int getItemViewType(int position) {
        int index = 0;

        // With a saved list every row is a card, whatever the method flags say.
        if(payments != null){
            return 1;
        }

        // Example with only Braintree and Setefi enabled: position 0 returns 0 here; for position
        // 1, index becomes 1, the Satispay check is skipped, and the Setefi check matches index 1
        // and returns 3.
        if(BraintreeActivity.typeBraintree.toLowerCase().equals("s") || BraintreeActivity.typeBraintree.toLowerCase().equals("p")) {
            if (position == 0) {
                return 0;
            } else {
                index++;
            }
        }


        if(BraintreeActivity.typeSatispay.toLowerCase().equals("s") || BraintreeActivity.typeSatispay.toLowerCase().equals("p")) {
            if (position == index) {
                return 2;
            } else {
                index++;
            }
        }


        if(BraintreeActivity.typeSetefi.toLowerCase().equals("s") || BraintreeActivity.typeSetefi.toLowerCase().equals("p")) {
            if (position == index) {
                return 3;
            } else {
                index++;
            }
        }

        if(BraintreeActivity.typeAxerve.toLowerCase().equals("s") || BraintreeActivity.typeAxerve.toLowerCase().equals("p")) {
            if (position == index) {
                return 6;
            } else {
                index++;
            }
        }

        if(BraintreeActivity.typePaygate.toLowerCase().equals("s") || BraintreeActivity.typePaygate.toLowerCase().equals("p")) {
            if (position == index) {
                return 4;
            } else {
                index++;
            }
        }

        // As the last method in the walk, no increment is needed when it does not match.
        if (BraintreeActivity.enableAdyen.toLowerCase().equals("s") || BraintreeActivity.enableAdyen.toLowerCase().equals("p")) {
            if (position == index) {
                return 5;
            }
        }

        // In method-list mode getItemCount keeps position below the number of enabled methods, so
        // each position there matches one check above.
        return 1;
    }

    /**
     * Maps each type from getItemViewType to its row layout and holder; the method layouts share
     * the ids textViewName, textViewCommision and rlfooter that the holders look up. A type
     * outside 0 to 6 leaves viewHolder null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {

            case 0:
                View viewPayPalOrder = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recharge_method, parent, false);
                viewHolder = new PayPalViewHolder(viewPayPalOrder);
                break;
            case 1:
                View viewPayment = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_payment, parent, false);
                viewHolder = new PaymentCardViewHolder(viewPayment);
                break;
            case 2:
                View viewSatispayOrder = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recharge_satispay, parent, false);
                viewHolder = new SatispayViewHolder(viewSatispayOrder);
                break;
            case 3:
                View viewSetefiOrder = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recharge_setefi, parent, false);
                viewHolder = new SetefiViewHolder(viewSetefiOrder);
                break;
            case 4:
                View viewPaygateOrder = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recharge_paygate, parent, false);
                viewHolder = new PaygateViewHolder(viewPaygateOrder);
                break;
            case 5:
                View viewAdyenOrder = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recharge_adyen, parent, false);
                viewHolder = new AdyenViewHolder(viewAdyenOrder);
                break;
            case 6:
                View viewAxerveOrder = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recharge_axerve, parent, false);
                viewHolder = new AxerveViewHolder(viewAxerveOrder);
                break;

        }
        return viewHolder;
    }

  /**
   * Dispatches on the holder's class, not on getItemViewType. Every method branch follows one
   * pattern: a click listener on the footer, an optional custom label, a commission badge from
   * BraintreeActivity.selectedAmount, then the highlight, which decides the final background
   * because both of its branches overwrite the btn_radius set earlier.
   */
  @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

        if (viewHolder instanceof PayPalViewHolder){

            PayPalViewHolder paypalViewHolder = (PayPalViewHolder) viewHolder;
            paypalViewHolder.footerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures the bind-time position; storing it and calling
                    // notifyDataSetChanged rebinds every visible row, so the old highlight is
                    // cleared and this one drawn before the activity is told.
                    selectedPosition = position;
                    notifyDataSetChanged();

                    if(context instanceof BraintreeActivity) {
                        ((BraintreeActivity) context).startPayPalOrBraintree();
                    }
                }
            });

            // The custom PayPal label and icon apply only when paypal_enable is exactly "P" or "S"
            // (uppercase) and des_paypal is not blank. The commission row is hidden here, but the
            // selectedAmount block below can show it again.
            if((((BraintreeActivity) context).getAppPreferences().getString("paypal_enable", "").equals("P") || ((BraintreeActivity) context).getAppPreferences().getString("paypal_enable", "").equals("S"))&& !((BraintreeActivity) context).getAppPreferences().getString("des_paypal", "").trim().equals("")){
                paypalViewHolder.nameView.setText(((BraintreeActivity) context).getAppPreferences().getString("des_paypal", "").trim());
                paypalViewHolder.typeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.paypal));
                paypalViewHolder.commissionView.setVisibility(View.GONE);
            }

            paypalViewHolder.footerLayout.setBackgroundResource(R.drawable.btn_radius);
            // Starts from the Braintree fee and switches to the PayPal fee only when the shown
            // name equals the trimmed des_paypal text, which holds once the custom label above has
            // been applied. When selectedAmount is null, commissionView keeps whatever visibility
            // and text the holder had, including state from a recycled row.
            if(BraintreeActivity.selectedAmount != null){
                BigDecimal amount = BraintreeActivity.selectedAmount.getBraintreeCommission();

                if(paypalViewHolder.nameView.getText().equals(((BraintreeActivity) context).getAppPreferences().getString("des_paypal", "").trim())){
                    amount = BraintreeActivity.selectedAmount.getPaypalCommission();
                }
                // compareTo ignores scale, so 0.00 counts as zero and hides the badge, whereas
                // BigDecimal.equals would treat it as different. Example: a fee of 1.50 with no
                // valuta preference shows "+ 1.50€".
                if(amount.compareTo(BigDecimal.ZERO) != 0) {
                    paypalViewHolder.commissionView.setVisibility(View.VISIBLE);
                    final String commissionText = "+ " + amount + ((BraintreeActivity) context).getAppPreferences().getString("valuta", "€");
                    paypalViewHolder.commissionView.setText(commissionText);
                }else {paypalViewHolder.commissionView.setVisibility(View.GONE);}
            }

            // Selected rows take the drawable resolved from the theme attribute
            // attr_btn_radius_col and white text; other rows get btn_radius, a gray name and a red
            // commission colour given as ARGB hex.
            if (selectedPosition == position){
                paypalViewHolder.footerLayout.setBackgroundResource(UiUtils.resolveThemeResourceId((BraintreeActivity) context, R.attr.attr_btn_radius_col));
                paypalViewHolder.nameView.setTextColor(Color.parseColor("#ffffff"));
                paypalViewHolder.commissionView.setTextColor(Color.parseColor("#ffffff"));
            }
            else {
                paypalViewHolder.footerLayout.setBackgroundResource(R.drawable.btn_radius);
                paypalViewHolder.nameView.setTextColor(Color.GRAY);
                paypalViewHolder.commissionView.setTextColor(Color.parseColor("#FFDD5555"));
            }

        }


        else if (viewHolder instanceof SatispayViewHolder){

            SatispayViewHolder satispayHolder = (SatispayViewHolder) viewHolder;
            // Same selection pattern as the PayPal row, but the host is sent to startSatispay.
            satispayHolder.footerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    selectedPosition = position;
                    notifyDataSetChanged();

                    if(context instanceof BraintreeActivity) {
                        ((BraintreeActivity) context).startSatispay();
                    }
                }
            });

            // The Satispay row has no custom label or icon; only its commission badge and
            // highlight change.
            satispayHolder.footerLayout.setBackgroundResource(R.drawable.btn_radius);

            if(BraintreeActivity.selectedAmount != null){
                // The fee shown is the Satispay commission of the selected amount.
                final BigDecimal amount = BraintreeActivity.selectedAmount.getSatispayCommission();

                if(amount.compareTo(BigDecimal.ZERO) != 0) {
                    satispayHolder.commissionView.setVisibility(View.VISIBLE);
                    final String commissionText = "+ " + amount + ((BraintreeActivity) context).getAppPreferences().getString("valuta", "€");
                    satispayHolder.commissionView.setText(commissionText);
                }else {satispayHolder.commissionView.setVisibility(View.GONE);}
            }

            if (selectedPosition == position){
                satispayHolder.footerLayout.setBackgroundResource(UiUtils.resolveThemeResourceId((BraintreeActivity) context, R.attr.attr_btn_radius_col));
                satispayHolder.nameView.setTextColor(Color.parseColor("#ffffff"));
                satispayHolder.commissionView.setTextColor(Color.parseColor("#ffffff"));
            }
            else{
                satispayHolder.footerLayout.setBackgroundResource(R.drawable.btn_radius);
                satispayHolder.nameView.setTextColor(Color.GRAY);
                satispayHolder.commissionView.setTextColor(Color.parseColor("#FFDD5555"));
            }


        }

        else if(viewHolder instanceof SetefiViewHolder) {

            SetefiViewHolder setefiViewHolder = (SetefiViewHolder)viewHolder;
            setefiViewHolder.footerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    notifyDataSetChanged();

                    if(context instanceof BraintreeActivity) {
                        ((BraintreeActivity) context).startSetefi(Boolean.FALSE);
                    }
                }
            });

            // The custom Setefi label and card icon depend on the paypal_enable preference being
            // exactly "P" or "S" together with a non-blank des_setefi; unlike the PayPal row, the
            // commission view is not hidden here.
            if((((BraintreeActivity) context).getAppPreferences().getString("paypal_enable", "").equals("P") || ((BraintreeActivity) context).getAppPreferences().getString("paypal_enable", "").equals("S"))&& !((BraintreeActivity) context).getAppPreferences().getString("des_setefi", "").trim().equals("")) {
                setefiViewHolder.nameView.setText(((BraintreeActivity) context).getAppPreferences().getString("des_setefi", "").trim());
                setefiViewHolder.typeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bt_card_highlighted));
            }

            setefiViewHolder.footerLayout.setBackgroundResource(R.drawable.btn_radius);
            if(BraintreeActivity.selectedAmount != null) {
                // The fee shown is the Setefi commission of the selected amount.
                final BigDecimal amount = BraintreeActivity.selectedAmount.getSetefiCommission();

                if(amount.compareTo(BigDecimal.ZERO) != 0) {
                    setefiViewHolder.commissionView.setVisibility(View.VISIBLE);
                    final String commissionText = "+ " + amount + ((BraintreeActivity) context).getAppPreferences().getString("valuta", "€");
                    setefiViewHolder.commissionView.setText(commissionText);
                }else {setefiViewHolder.commissionView.setVisibility(View.GONE);}
            }

            if (selectedPosition == position){
                setefiViewHolder.footerLayout.setBackgroundResource(UiUtils.resolveThemeResourceId((BraintreeActivity) context, R.attr.attr_btn_radius_col));
                setefiViewHolder.nameView.setTextColor(Color.parseColor("#ffffff"));
                setefiViewHolder.commissionView.setTextColor(Color.parseColor("#ffffff"));
            }
            else {
                setefiViewHolder.footerLayout.setBackgroundResource(R.drawable.btn_radius);
                setefiViewHolder.nameView.setTextColor(Color.GRAY);
                setefiViewHolder.commissionView.setTextColor(Color.parseColor("#FFDD5555"));
            }
        }

        else if(viewHolder instanceof AxerveViewHolder) {

            AxerveViewHolder axerveViewHolder = (AxerveViewHolder)viewHolder;
            axerveViewHolder.footerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    notifyDataSetChanged();

                    if(context instanceof BraintreeActivity) {
                        ((BraintreeActivity) context).startAxerve(Boolean.FALSE);
                    }
                }
            });




            // The custom label depends on the type_axerve preference being exactly "P" or "S" plus
            // a non-blank des_axerve, while the row's presence in getItemCount depends on
            // BraintreeActivity.typeAxerve compared case-insensitively.
            if((((BraintreeActivity) context).getAppPreferences().getString("type_axerve", "").equals("P") || ((BraintreeActivity) context).getAppPreferences().getString("type_axerve", "").equals("S"))&& !((BraintreeActivity) context).getAppPreferences().getString("des_axerve", "").trim().equals("")) {
                axerveViewHolder.nameView.setText(((BraintreeActivity) context).getAppPreferences().getString("des_axerve", "").trim());
                axerveViewHolder.typeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bt_card_highlighted));
            }


            axerveViewHolder.footerLayout.setBackgroundResource(R.drawable.btn_radius);
            if(BraintreeActivity.selectedAmount != null) {
                // The fee shown is the Axerve commission of the selected amount.
                final BigDecimal amount = BraintreeActivity.selectedAmount.getAxerveCommission();

                if(amount.compareTo(BigDecimal.ZERO) != 0) {
                    axerveViewHolder.commissionView.setVisibility(View.VISIBLE);
                    final String commissionText = "+ " + amount + ((BraintreeActivity) context).getAppPreferences().getString("valuta", "€");
                    axerveViewHolder.commissionView.setText(commissionText);
                }else {axerveViewHolder.commissionView.setVisibility(View.GONE);}
            }

            if (selectedPosition == position){
                axerveViewHolder.footerLayout.setBackgroundResource(UiUtils.resolveThemeResourceId((BraintreeActivity) context, R.attr.attr_btn_radius_col));
                axerveViewHolder.nameView.setTextColor(Color.parseColor("#ffffff"));
                axerveViewHolder.commissionView.setTextColor(Color.parseColor("#ffffff"));
            }
            else {
                axerveViewHolder.footerLayout.setBackgroundResource(R.drawable.btn_radius);
                axerveViewHolder.nameView.setTextColor(Color.GRAY);
                axerveViewHolder.commissionView.setTextColor(Color.parseColor("#FFDD5555"));
            }

        }

        else if(viewHolder instanceof PaygateViewHolder) {

            PaygateViewHolder paygateViewHolder = (PaygateViewHolder)viewHolder;
            paygateViewHolder.footerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    notifyDataSetChanged();

                    if(context instanceof BraintreeActivity) {
                        ((BraintreeActivity) context).startPaygate();
                    }
                }
            });

            // The Paygate row, like Satispay, has no custom label; only the badge and highlight
            // change.
            paygateViewHolder.footerLayout.setBackgroundResource(R.drawable.btn_radius);
            if(BraintreeActivity.selectedAmount != null) {
                // The fee shown is the Paygate commission of the selected amount.
                final BigDecimal amount = BraintreeActivity.selectedAmount.getPaygateCommission();

                if(amount.compareTo(BigDecimal.ZERO) != 0) {
                    paygateViewHolder.commissionView.setVisibility(View.VISIBLE);
                    final String commissionText = "+ " + amount + ((BraintreeActivity) context).getAppPreferences().getString("valuta", "€");
                    paygateViewHolder.commissionView.setText(commissionText);
                }else {paygateViewHolder.commissionView.setVisibility(View.GONE);}
            }

            if (selectedPosition == position){
                paygateViewHolder.footerLayout.setBackgroundResource(UiUtils.resolveThemeResourceId((BraintreeActivity) context, R.attr.attr_btn_radius_col));
                paygateViewHolder.nameView.setTextColor(Color.parseColor("#ffffff"));
                paygateViewHolder.commissionView.setTextColor(Color.parseColor("#ffffff"));
            }
            else {
                paygateViewHolder.footerLayout.setBackgroundResource(R.drawable.btn_radius);
                paygateViewHolder.nameView.setTextColor(Color.GRAY);
                paygateViewHolder.commissionView.setTextColor(Color.parseColor("#FFDD5555"));
            }

        }

        else if(viewHolder instanceof AdyenViewHolder) {

            AdyenViewHolder adyenViewHolder = (AdyenViewHolder)viewHolder;
            // Same selection pattern; the host is sent to startAdyen.
            adyenViewHolder.footerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    notifyDataSetChanged();
                    if(context instanceof BraintreeActivity) {
                        ((BraintreeActivity) context).startAdyen();
                    }
                }
            });

            adyenViewHolder.footerLayout.setBackgroundResource(R.drawable.btn_radius);
            // Like its "paypal" enable flag (startAdyen), the Adyen row takes the PayPal fee.
            if(BraintreeActivity.selectedAmount != null) {
                final BigDecimal amount = BraintreeActivity.selectedAmount.getPaypalCommission();

                if(amount.compareTo(BigDecimal.ZERO) != 0) {
                    adyenViewHolder.commissionView.setVisibility(View.VISIBLE);
                    final String commissionText = "+ " + amount + ((BraintreeActivity) context).getAppPreferences().getString("valuta", "€");
                    adyenViewHolder.commissionView.setText(commissionText);
                }else {adyenViewHolder.commissionView.setVisibility(View.GONE);}
            }

            if (selectedPosition == position){
                adyenViewHolder.footerLayout.setBackgroundResource(UiUtils.resolveThemeResourceId((BraintreeActivity) context, R.attr.attr_btn_radius_col));
                adyenViewHolder.nameView.setTextColor(Color.parseColor("#ffffff"));
                adyenViewHolder.commissionView.setTextColor(Color.parseColor("#ffffff"));
            }
            else{
                adyenViewHolder.footerLayout.setBackgroundResource(R.drawable.btn_radius);
                adyenViewHolder.nameView.setTextColor(Color.GRAY);
                adyenViewHolder.commissionView.setTextColor(Color.parseColor("#FFDD5555"));
            }

        }



        else if (viewHolder instanceof PaymentCardViewHolder) {

        // Card rows index payments directly, so position must be a valid index into the list given
        // to the constructor.
        Payment payment = payments.get(position);

        final PaymentCardViewHolder paymentCardViewHolder = (PaymentCardViewHolder)viewHolder;
        // LayDown mode reveals the bottom view, which holds the delete button, in place as the
        // surface slides away.
        paymentCardViewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // onOpen plays a 500 ms Tada animation on the delete view after a 100 ms delay.
        paymentCardViewHolder.swipeLayout.addSwipeListener(new SimpleSwipeListener() {

            @Override
            public void onOpen(SwipeLayout layout) {
                final View deleteView = layout.findViewById(R.id.delete);
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .delay(100)
                        .playOn(deleteView);
            }
        });

        // The surface is the visible card face; tapping it selects the row and hands the Payment
        // captured at bind time to the activity.
        paymentCardViewHolder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                notifyDataSetChanged();
                if(context instanceof BraintreeActivity) {
                    ((BraintreeActivity) context).onPaymentMethodClicked(payment);
                }
            }
        });

        paymentCardViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forgets this layout and closes every open swipe layout before asking for
                // confirmation, so no row is left swiped open while the list may change.
                mItemManger.removeShownLayouts(paymentCardViewHolder.swipeLayout);
                mItemManger.closeAllItems();

                if(context instanceof BraintreeActivity){
                    ((BraintreeActivity) context).confirmDeletePayment(payment);
                }
            }
        });

        paymentCardViewHolder.nameView.setText(payment.getName());
        paymentCardViewHolder.numberView.setText(payment.getNumber());


        // Insert a slash after the month when the expiry has no separator
        String expire = payment.getExpire();
        // Example: "1225" becomes "12/25"; "12/25" and "12-25" stay unchanged, as does any value
        // whose trimmed length is 3 or less.
        if(expire != null && expire.trim().length() > 3){
            if(!expire.contains("/") && !expire.contains("-")){
                StringBuilder expireBuilder = new StringBuilder(expire);
                expire =  expireBuilder.insert(2, "/").toString();
            }
        }

        paymentCardViewHolder.expireView.setText(expire);

        String typeUrl = payment.getUrl();


        // getName and getGw are lowercased without a null check, so both must be non-null for
        // every card row.
        String type = payment.getName().toLowerCase();
        String gateway = payment.getGw().toLowerCase();
        // A non-blank URL wins; otherwise the card name picks a brand icon, then the gateway picks
        // one, and btn_refund is the fallback. Name checks come first, so a card named Visa on a
        // setefi gateway shows the visa icon.
        if(typeUrl != null && !typeUrl.trim().isEmpty()){
            Glide.with(context).load(typeUrl).into(paymentCardViewHolder.typeImage) ;
        }else if(type.contains("master")){
            Glide.with(context).load(R.drawable.mastercard).into(paymentCardViewHolder.typeImage) ;
        }else if(type.contains("maestro")){
            Glide.with(context).load(R.drawable.maestro).into(paymentCardViewHolder.typeImage) ;
        }else if(type.contains("visa")){
            Glide.with(context).load(R.drawable.visa).into(paymentCardViewHolder.typeImage) ;
        }else if(type.contains("paypal")){
            Glide.with(context).load(R.drawable.paypal).into(paymentCardViewHolder.typeImage) ;
        }else if(type.contains("america")){
            Glide.with(context).load(R.drawable.american_express).into(paymentCardViewHolder.typeImage) ;
        }else if(gateway.contains("setefi")){
            Glide.with(context).load(R.drawable.setefi).into(paymentCardViewHolder.typeImage) ;

        }else if(gateway.contains("axerve")){
            Glide.with(context).load(R.drawable.axerve).into(paymentCardViewHolder.typeImage) ;

        }else if(gateway.contains("paygate")){
            Glide.with(context).load(R.drawable.paygate).into(paymentCardViewHolder.typeImage) ;

        }
        else{
            Glide.with(context).load(R.drawable.btn_refund).into(paymentCardViewHolder.typeImage) ;
        }

        paymentCardViewHolder.swipeLayout.setBackgroundResource(R.drawable.btn_radius);


            // The fee follows the gateway, not the card brand: setefi, axerve and paygate use
            // their own commission and any other gateway uses the Braintree one, so the initial
            // ZERO is always replaced.
            if(BraintreeActivity.selectedAmount != null){
                BigDecimal amount = BigDecimal.ZERO;
                if(gateway.contains("setefi")){
                    amount = BraintreeActivity.selectedAmount.getSetefiCommission();
                }else if(gateway.contains("axerve")){

                    amount = BraintreeActivity.selectedAmount.getAxerveCommission();
                }else if(gateway.contains("paygate")){

                    amount = BraintreeActivity.selectedAmount.getPaygateCommission();
                }
                else{

                    amount = BraintreeActivity.selectedAmount.getBraintreeCommission();
                }

                if(amount.compareTo(BigDecimal.ZERO) != 0){
                    paymentCardViewHolder.commissionView.setVisibility(View.VISIBLE);
                    final String commissionText = "+ " + amount + ((BraintreeActivity) context).getAppPreferences().getString("valuta", "€");
                    paymentCardViewHolder.commissionView.setText(commissionText);
                }else {paymentCardViewHolder.commissionView.setVisibility(View.GONE);}
            }



		
		// Card rows carry the highlight on the swipe layout and recolour name, number and expiry
		// together.
		if (selectedPosition == position){
                paymentCardViewHolder.swipeLayout.setBackgroundResource(UiUtils.resolveThemeResourceId((BraintreeActivity) context, R.attr.attr_btn_radius_col));
                paymentCardViewHolder.nameView.setTextColor(Color.parseColor("#ffffff"));
                paymentCardViewHolder.numberView.setTextColor(Color.parseColor("#ffffff"));
                paymentCardViewHolder.expireView.setTextColor(Color.parseColor("#ffffff"));
            }
            else {
                paymentCardViewHolder.swipeLayout.setBackgroundResource(R.drawable.btn_radius);
                paymentCardViewHolder.nameView.setTextColor(Color.GRAY);
                paymentCardViewHolder.numberView.setTextColor(Color.GRAY);
                paymentCardViewHolder.expireView.setTextColor(Color.GRAY);
            }

        // Registers this row's swipe layout with mItemManger under its position so open and closed
        // state follow the row.
        mItemManger.bind(paymentCardViewHolder.itemView, position);
        }
    }

    /**
     * RecyclerSwipeAdapter asks for the SwipeLayout id per position; every card row uses
     * R.id.swipe, the same id PaymentCardViewHolder looks up.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }


    /**
     * Static, so it holds no reference to the adapter. Views are looked up once in the
     * recyclerview_payment layout and reused when RecyclerView recycles the holder.
     */
    public static class PaymentCardViewHolder extends RecyclerView.ViewHolder{
        public TextView nameView;
        public TextView numberView;
        public TextView expireView;
        public TextView commissionView;
        public ImageView typeImage;
        public SwipeLayout swipeLayout;
        public Button deleteButton;


        public PaymentCardViewHolder(View v) {
            super(v);
            swipeLayout = v.findViewById(R.id.swipe);
            nameView = v.findViewById(R.id.textViewName);
            numberView = v.findViewById(R.id.textViewNumber);
            expireView = v.findViewById(R.id.textViewExpire);
            typeImage = v.findViewById(R.id.imageViewType);
            deleteButton = v.findViewById(R.id.delete);
            commissionView = v.findViewById(R.id.textViewCommision);
        }
    }

    /**
     * An inner class, so each instance holds the enclosing adapter. typeImage lets binding swap in
     * the custom icon when the des_paypal label applies.
     */
    public class PayPalViewHolder extends RecyclerView.ViewHolder {


            public TextView nameView;
            public TextView commissionView;

            public ImageView typeImage;
            public LinearLayout footerLayout;


            public PayPalViewHolder(View v) {
                super(v);
                nameView = v.findViewById(R.id.textViewName);
                commissionView = v.findViewById(R.id.textViewCommision);
                footerLayout = v.findViewById(R.id.rlfooter);
                typeImage = v.findViewById(R.id.imageViewType);


            }
    }

    /**
     * Has no typeImage, so the Satispay row's icon comes only from its layout.
     */
    public class SatispayViewHolder extends RecyclerView.ViewHolder {


        public TextView nameView;
        public TextView commissionView;
        public LinearLayout footerLayout;


        public SatispayViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.textViewName);
            commissionView = v.findViewById(R.id.textViewCommision);
            footerLayout = v.findViewById(R.id.rlfooter);


        }
    }


    /**
     * Carries typeImage so binding can swap in the card icon when the custom Setefi label applies.
     */
    public class SetefiViewHolder extends RecyclerView.ViewHolder {


        public TextView nameView;
        public TextView commissionView;
        public ImageView typeImage;
        public LinearLayout footerLayout;


        public SetefiViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.textViewName);
            commissionView = v.findViewById(R.id.textViewCommision);
            footerLayout = v.findViewById(R.id.rlfooter);
            typeImage = v.findViewById(R.id.imageViewType);


        }
    }

    /**
     * Carries typeImage so binding can swap in the card icon when the custom Axerve label applies.
     */
    public class AxerveViewHolder extends RecyclerView.ViewHolder {


        public TextView nameView;
        public TextView commissionView;
        public ImageView typeImage;
        public LinearLayout footerLayout;


        public AxerveViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.textViewName);
            commissionView = v.findViewById(R.id.textViewCommision);
            footerLayout = v.findViewById(R.id.rlfooter);
            typeImage = v.findViewById(R.id.imageViewType);


        }
    }

    /**
     * Has no typeImage; the Paygate row's icon comes only from its layout.
     */
    public class PaygateViewHolder extends RecyclerView.ViewHolder {


        public TextView nameView;
        public TextView commissionView;
        public LinearLayout footerLayout;


        public PaygateViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.textViewName);
            commissionView = v.findViewById(R.id.textViewCommision);
            footerLayout = v.findViewById(R.id.rlfooter);


        }
    }



    /**
     * Has no typeImage; the Adyen row's icon comes only from its layout.
     */
    public class AdyenViewHolder extends RecyclerView.ViewHolder {


        public TextView nameView;
        public TextView commissionView;
        public LinearLayout footerLayout;


        public AdyenViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.textViewName);
            commissionView = v.findViewById(R.id.textViewCommision);
            footerLayout = v.findViewById(R.id.rlfooter);


        }
    }

}

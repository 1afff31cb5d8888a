/*
 * Shows a mixed list in a RecyclerView, where each BtDevice entry becomes a device card and any
 * other entry is read as an Integer and becomes a command row. getItemViewType marks each entry as
 * type 1 or 3. onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it from
 * the entry and from MainActivity state such as the static discovering flag and isSyncEnabled().
 * Clicks go back to the hosting MainActivity through its public methods. The adapter reads the
 * list it was given without copying it, so the list and the MainActivity state must be up to date
 * before the view is refreshed.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fentetro.bapp.R;
import com.fentetro.bapp.main.MainActivity;

import java.util.List;
import java.util.Locale;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class MachineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each entry is a BtDevice or an Integer; any other type fails on the Integer cast in
     * onBindViewHolder.
     */
    public List<Object> items;
    /**
     * Used to load resources and theme attributes and to reach MainActivity; command rows cast it
     * to MainActivity without checking its type.
     */
    public Context context;
    /**
     * This field is static, so every adapter instance shares it; each bind of a command row
     * overwrites it with that row's adapter position.
     */
    public static int lastPosition;

    public MachineAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Returns null for command rows, so callers must check the result before using it.
     */
    public BtDevice getItem(int position) {
        if(items.get(position) instanceof BtDevice) {
            return (BtDevice) items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only returns 1 or 3, so the default branch is a fallback that builds the
        // same device holder as case 1.
        switch (viewType) {
            case 1:
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.btdevice, parent, false);
                return new MachineViewHolder(itemView);
            case 3:
                View commandView = LayoutInflater.from(parent.getContext()).inflate(R.layout.commands, parent, false);
                return new CommandViewHolder(commandView);
            default:
                View itemViewDefault = LayoutInflater.from(parent.getContext()).inflate(R.layout.btdevice, parent, false);
                return new MachineViewHolder(itemViewDefault);
        }
    }

    /**
     * Holds the views of one device card so each bind can skip the findViewById lookups.
     */
    public class MachineViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView nick;
        public TextView autoText;
        public ImageView typeIcon;
        public ImageView signalIcon;
        public ImageView favoriteIcon;
        public RelativeLayout machineLayout;
        public CardView machineCard;
        public CardView card;
        public PulsatorLayout pulsator;


        public MachineViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tvName);
            nick = view.findViewById(R.id.tvNick);
            autoText = view.findViewById(R.id.tvAuto);
            typeIcon = view.findViewById(R.id.ivType);
            signalIcon = view.findViewById(R.id.ivSignal);
            favoriteIcon = view.findViewById(R.id.ivFavorite);
            machineLayout = view.findViewById(R.id.rlMachine);
            machineCard = view.findViewById(R.id.cvMachine);
            pulsator = view.findViewById(R.id.pulsator);
            card = view.findViewById(R.id.card_view);
        }
    }

    /**
     * Holds the views of one command row: the action icons, the three position markers and the
     * hold card with its button.
     */
    public class CommandViewHolder extends RecyclerView.ViewHolder {
        public ImageView ingredientsIcon;
        public ImageView preferredIcon;
        public ImageView autoIcon;
        public ImageView renameIcon;
        public ImageView position0Icon;
        public ImageView position1Icon;
        public ImageView position2Icon;
        public CardView commandCard;
        public CardView holdCard;
        public Button holdButton;
        public TextView holdText;

        public CommandViewHolder(View view) {
            super(view);
            ingredientsIcon = view.findViewById(R.id.ivIngredients);
            preferredIcon = view.findViewById(R.id.ivPreferred);
            autoIcon = view.findViewById(R.id.ivAuto);
            renameIcon = view.findViewById(R.id.ivRename);
            position0Icon = view.findViewById(R.id.ivPosition0);
            position1Icon = view.findViewById(R.id.ivPosition1);
            position2Icon = view.findViewById(R.id.ivPosition2);
            holdCard = view.findViewById(R.id.cvHold);
            commandCard = view.findViewById(R.id.cvCommand);
            holdButton = view.findViewById(R.id.btnHold);
            holdText = view.findViewById(R.id.tvHold);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Command rows never read device, but the placeholder keeps it non-null. Device rows use index
        // 0.
        BtDevice device = new BtDevice();
        final int index;
        if(items.get(position) instanceof BtDevice) {
            device = (BtDevice) items.get(position);
            index = 0;
        } else {
            // A non-device entry must be an Integer; its value picks which of the three position
            // markers is shown.
            index = (Integer) items.get(position);
        }
        switch (viewHolder.getItemViewType()) {
            case 1:
                final MachineViewHolder machineVH = (MachineViewHolder) viewHolder;
                machineVH.name.setText(device.getName());
                UiUtils.applyFontToTextView(context, machineVH.name);
                // The nickname line is hidden with GONE, not INVISIBLE, so an empty nickname takes
                // no space in the card.
                if (device.getNickname().isEmpty()) {
                    machineVH.nick.setVisibility(View.GONE);
                } else {
                    machineVH.nick.setVisibility(View.VISIBLE);
                    machineVH.nick.setText(device.getNickname());
                }
                UiUtils.applyFontToTextView(context, machineVH.nick);
                // A non-favourite device still gets the empty-star image, but with INVISIBLE the
                // icon keeps its place in the layout.
                if (device.isFavorite()) {
                    Glide.with(context.getApplicationContext()).load(R.drawable.btn_star_on).into(machineVH.favoriteIcon);
                    machineVH.favoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    Glide.with(context.getApplicationContext()).load(R.drawable.btn_star_off).into(machineVH.favoriteIcon);
                    machineVH.favoriteIcon.setVisibility(View.INVISIBLE);
                }

                if (device.isAutoConnect()) {
                    machineVH.autoText.setVisibility(View.VISIBLE);

                } else {
                    machineVH.autoText.setVisibility(View.INVISIBLE);
                }
                int drawableId;
                // the device type letter sits third from the end of the code
                String typeLetter = device.getName().substring(device.getName().length() - 3, device.getName().length() - 2);
                String iconName = "ic_" + typeLetter.toLowerCase(Locale.getDefault());
                // getIdentifier returns 0 when no drawable has that name, and Glide is then given
                // 0 as the resource id.
                drawableId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                Glide.with(context.getApplicationContext()).load(drawableId).into(machineVH.typeIcon);
                if (device.isInRange()) {
                    // The signal level is appended to ic_bars, so level 3 looks up a drawable
                    // named ic_bars3.
                    drawableId = context.getResources().getIdentifier("ic_bars" + device.getSignalLevel(), "drawable", context.getPackageName());
                    machineVH.signalIcon.setImageResource(drawableId);
                    Glide.with(context.getApplicationContext()).load(drawableId).into(machineVH.signalIcon);
                } else {
                    Glide.with(context.getApplicationContext()).load(R.drawable.ic_barsx).into(machineVH.signalIcon);
                }

                // A reused holder may still carry a connected row's white text, icon filters and
                // raised card; the branches below start from the plain look.
                machineVH.machineCard.setCardElevation(context.getResources().getDimension(R.dimen.cardview_default_elevation));
                machineVH.name.setTextColor(Color.BLACK);
                machineVH.nick.setTextColor(Color.BLACK);
                machineVH.autoText.setTextColor(Color.BLACK);
                machineVH.typeIcon.clearColorFilter();
                machineVH.signalIcon.clearColorFilter();
                machineVH.favoriteIcon.clearColorFilter();
                // While discovering, only the background shows selection (grey when selected,
                // white otherwise) and the pulsator is left as it is.
                if (MainActivity.discovering) {
                    if (device.isSelected()) {
                        machineVH.machineCard.setBackgroundColor(Color.parseColor("#CCCCCC"));
                    } else {
                        machineVH.machineCard.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }
                } else {
                    if (device.isSelected()) {
                        // A status other than 0, 1 or 2 matches no case and keeps the plain look
                        // set above.
                        switch (device.getStatus()) {
                            case 0:
                                machineVH.machineCard.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                machineVH.name.setTextColor(Color.BLACK);
                                machineVH.nick.setTextColor(Color.BLACK);
                                machineVH.autoText.setTextColor(Color.BLACK);
                                machineVH.typeIcon.clearColorFilter();
                                machineVH.signalIcon.clearColorFilter();
                                machineVH.favoriteIcon.clearColorFilter();
                                break;
                            case 1:
                                machineVH.machineCard.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                machineVH.name.setTextColor(Color.BLACK);
                                machineVH.nick.setTextColor(Color.BLACK);
                                machineVH.autoText.setTextColor(Color.BLACK);
                                machineVH.typeIcon.clearColorFilter();
                                machineVH.signalIcon.clearColorFilter();
                                machineVH.favoriteIcon.clearColorFilter();
                                // Only status 1 stops the pulsator; status 0 leaves it in whatever
                                // state the reused holder had.
                                machineVH.pulsator.stop();
                                break;
                            case 2:
                                machineVH.machineCard.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
                                TypedValue accentColor = new TypedValue();
                                context.getTheme().resolveAttribute(R.attr.attr_txt_modify, accentColor, true);
                                // This second call replaces the accent colour set just above, so
                                // the card ends up with the colour of the attr_txt_modify theme
                                // attribute.
                                machineVH.machineCard.setBackgroundColor(accentColor.data);
                                // Both the view elevation and the card elevation are raised so the
                                // connected card stands above the others; the reset above only
                                // restores the card elevation.
                                machineVH.machineCard.setElevation(40.0f);
                                machineVH.machineCard.setCardElevation(40.0f);
                                machineVH.name.setTextColor(Color.WHITE);
                                machineVH.nick.setTextColor(Color.WHITE);
                                machineVH.autoText.setTextColor(Color.WHITE);
                                // A white filter keeps the icons readable on the coloured
                                // background and is cleared again by the reset on the next bind.
                                machineVH.typeIcon.setColorFilter(Color.WHITE);
                                machineVH.signalIcon.setColorFilter(Color.WHITE);
                                machineVH.favoriteIcon.setColorFilter(Color.WHITE);
                                machineVH.pulsator.start();
                                break;
                        }
                    } else {
                        // Unselected rows outside discovery get the plain look and a running
                        // pulsator.
                        machineVH.machineCard.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        machineVH.name.setTextColor(Color.BLACK);
                        machineVH.nick.setTextColor(Color.BLACK);
                        machineVH.autoText.setTextColor(Color.BLACK);
                        machineVH.typeIcon.clearColorFilter();
                        machineVH.signalIcon.clearColorFilter();
                        machineVH.favoriteIcon.clearColorFilter();
                        machineVH.pulsator.start();
                    }
                }

                // The listener keeps the position from bind time, and onItemClick receives that
                // value.
                machineVH.machineLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).onItemClick(position);
                        }
                    }
                });
                break;
            case 3:
                // Command rows need a MainActivity context: the isSyncEnabled() call below casts
                // it without the instanceof check that the click listeners use.
                final CommandViewHolder cmdVH = (CommandViewHolder) viewHolder;
                lastPosition = position;
                // During discovery the row shows the command icons; otherwise it shows only the
                // hold card.
                if (MainActivity.discovering) {
                    cmdVH.commandCard.setVisibility(View.VISIBLE);
                    cmdVH.holdCard.setVisibility(View.GONE);
                    Glide.with(context.getApplicationContext()).load(R.drawable.btn_preferred).into(cmdVH.preferredIcon);
                    Glide.with(context.getApplicationContext()).load(R.drawable.btn_auto).into(cmdVH.autoIcon);
                    Glide.with(context.getApplicationContext()).load(R.drawable.btn_rename).into(cmdVH.renameIcon);
                    Glide.with(context.getApplicationContext()).load(R.drawable.btn_ingredients).into(cmdVH.ingredientsIcon);
                } else {
                    cmdVH.commandCard.setVisibility(View.GONE);
                    cmdVH.holdCard.setVisibility(View.VISIBLE);
                }
                // The button and hint texts follow the current sync state, so a later bind shows
                // the new texts after the state changes.
                if (((MainActivity) context).isSyncEnabled()) {
                    cmdVH.holdButton.setText(context.getResources().getString(R.string.mainBtnDisc));
                    cmdVH.holdText.setText(context.getResources().getString(R.string.mainTxtPostHold));
                } else {
                    cmdVH.holdButton.setText(context.getResources().getString(R.string.mainBtnHold));
                    cmdVH.holdText.setText(context.getResources().getString(R.string.mainTxtPreHold));
                }
                // All three markers are hidden first, so a reused holder never keeps an old
                // marker; an index outside 0 to 2 leaves all three hidden.
                cmdVH.position0Icon.setVisibility(View.INVISIBLE);
                cmdVH.position1Icon.setVisibility(View.INVISIBLE);
                cmdVH.position2Icon.setVisibility(View.INVISIBLE);
                switch (index) {
                    case 0:
                        cmdVH.position0Icon.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        cmdVH.position1Icon.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        cmdVH.position2Icon.setVisibility(View.VISIBLE);
                        break;
                }
                cmdVH.ingredientsIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) context).showIngredients();
                    }
                });
                cmdVH.renameIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) context).editNickname();
                    }
                });

                // The position is mapped to a block of three before index is added: position 4
                // gives 4 / 3 = 1, so 3 + index; position 3 gives (3 - 3) / 3 = 0, so index;
                // position 6 gives 1, so 3 + index; position 0 gives -3 + index.
                final int itemNumber = (position % 3 == 0 ? (position - 3) / 3 : position / 3) * 3 + index;
                // The favourite toggle gets the itemNumber computed at bind time, not the adapter
                // position.
                cmdVH.preferredIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) context).toggleFavorite(itemNumber);
                    }
                });
                // Unlike the hold button, the icon listeners cast the context without checking
                // that it is a MainActivity.
                cmdVH.autoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) context).showItemDialog();
                    }
                });

                // One button either sends the row's position to onItemClick when sync is on, or
                // turns sync on when it is off.
                cmdVH.holdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(context instanceof MainActivity) {
                            // In the else branch isSyncEnabled() is false, so the flag passed to
                            // setSyncEnabled is always true.
                            if (((MainActivity) context).isSyncEnabled()) {
                                ((MainActivity) context).onItemClick(position);
                            } else {
                                ((MainActivity) context).setSyncEnabled(!((MainActivity) context).isSyncEnabled());
                                // The texts are updated directly so the row shows the new state
                                // right away, without waiting for a rebind.
                                cmdVH.holdButton.setText(context.getResources().getString(R.string.mainBtnDisc));
                                cmdVH.holdText.setText(context.getResources().getString(R.string.mainTxtPostHold));
                            }
                        }
                    }
                });
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only two view types are ever returned: 1 for BtDevice entries and 3 for every other
        // entry.
        if(items.get(position) instanceof BtDevice) {
            return 1;
        } else {
            return 3;
        }
    }

    @Override
    public int getItemCount() {
        // Counts device rows and command rows alike, because both come from the same list.
        return items.size();
    }
}

/*
 * Binds Movimenti records into chat rows, each with the note text, a date-and-time line and an
 * alignment chosen by caumov. addItem appends one row and animates it. refresh empties the shared
 * list and redraws, and refilling is left to the caller.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentetro.bapp.R;
import com.fentetro.bapp.classes.Movimenti;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * ChatActivity's messages. The user's own messages (caumov "V1", nota " (text)") sit on the right,
 * the operator's on the left.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageViewHolder> {

    public Context context;
    public ArrayList<Movimenti> messages;

    public ChatAdapter(Context context, ArrayList<Movimenti> messages) {
        this.context = context;
        this.messages = messages;
    }

    public void addItem(Movimenti message) {
        messages.add(message);
        // The new message is always last, so only index size - 1 is reported as inserted.
        notifyItemInserted(messages.size() - 1);
    }

    /**
     * Empties the list, which the caller then fills again from the database.
     */
    public void refresh() {
        // Clears the caller's own list, since the adapter keeps the reference that was passed in.
        messages.clear();
        notifyDataSetChanged();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Movimenti message = messages.get(position);
        String text = message.getNota().trim();
        // Strips one pair of surrounding brackets: a nota of " (hello)" trims to "(hello)" and
        // shows "hello", while text without both brackets is shown as it is.
        if (text.startsWith("(") && text.endsWith(")")) {
            text = text.substring(1, text.length() - 1);
        }
        holder.messageView.setText(text);
        String date = "";
        try {
            // datamov, read as yyyyMMdd, and the first six characters of oramov, read as HHmmss,
            // are parsed together. The date is shown in the device's date format, and then hour
            // and minute are cut straight from oramov, so an oramov of "143005" adds " 14:30".
            date = android.text.format.DateFormat.getDateFormat(context).format(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ITALY)
                    .parse(message.getDatamov() + message.getOramov().substring(0, 6)))
                    + " " + message.getOramov().substring(0, 2) + ":" + message.getOramov().substring(2, 4);
        } catch (Exception ignored) {
        }
        // A parse failure or an oramov shorter than six characters leaves the date line empty
        // instead of failing the bind.
        holder.dateView.setText(date);
        // Only an exact "V1" puts the row on the end side; any other value, or null, goes to the
        // start side.
        holder.rowLayout.setGravity("V1".equals(message.getCaumov()) ? Gravity.END : Gravity.START);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowLayout;
        public TextView messageView, dateView;

        public MessageViewHolder(View view) {
            super(view);
            rowLayout = view.findViewById(R.id.llChatRow);
            messageView = view.findViewById(R.id.tvChatMessage);
            dateView = view.findViewById(R.id.tvChatDate);
        }
    }
}

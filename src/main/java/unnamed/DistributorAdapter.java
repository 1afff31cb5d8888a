package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentetro.bapp.R;
import com.fentetro.bapp.assistant.wizard.DistributoriActivity;
import com.fentetro.bapp.assistant.wizard.NoteActivity;

import java.util.ArrayList;

/**
 * Step 2 of the problem report: the known machines. A tap opens NoteActivity
 * with the wizard's extras and the machine's name as "Distr". Items that are not a BtDevice (the
 * home grid's command rows) are left out.
 */
public class DistributorAdapter extends RecyclerView.Adapter<DistributorAdapter.DistributorViewHolder> {

    public Context context;
    public ArrayList<Object> items;
    public ArrayList<BtDevice> devices = new ArrayList<>();

    public DistributorAdapter(Context context, ArrayList<Object> items) {
        this.context = context;
        this.items = items;
    }

    public void refreshList() {
        devices.clear();
        for (Object item : items) {
            if (item instanceof BtDevice) {
                devices.add((BtDevice) item);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public DistributorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DistributorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_distributor, parent, false));
    }

    @Override
    public void onBindViewHolder(DistributorViewHolder holder, int position) {
        final BtDevice device = devices.get(position);
        holder.descView.setText(device.getDescription().isEmpty() ? device.getName() : device.getDescription() + " (" + device.getName() + ")");
        holder.descView.setTextColor(Color.GRAY);
        holder.iconView.setImageResource(R.drawable.machine);
        holder.itemLayout.setBackgroundResource(R.drawable.btn_radius_light_gray);
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, NoteActivity.class);
                intent.putExtras(DistributoriActivity.intentExtras);
                intent.putExtra("Distr", device.getName());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public static class DistributorViewHolder extends RecyclerView.ViewHolder {
        public TextView descView;
        public ImageView iconView;
        public LinearLayout itemLayout;

        public DistributorViewHolder(View view) {
            super(view);
            descView = view.findViewById(R.id.tvDistributor);
            iconView = view.findViewById(R.id.ivDistributor);
            itemLayout = view.findViewById(R.id.llDistributor);
        }
    }
}

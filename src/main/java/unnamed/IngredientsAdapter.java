package unnamed;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentetro.bapp.R;

import java.util.List;

/**
 * IngredientsActivity's expandable list: each product description, with the machine-type icon,
 * opens onto its HTML ingredients text. The two lists are index-aligned.
 */
public class IngredientsAdapter extends BaseExpandableListAdapter {

    public Context context;
    public List<String> descriptions;
    public List<String> htmlTexts;
    public String icon;

    public IngredientsAdapter(Context context, List<String> descriptions, List<String> htmlTexts, String icon) {
        this.context = context;
        this.descriptions = descriptions;
        this.htmlTexts = htmlTexts;
        this.icon = icon;
    }

    @Override
    public int getGroupCount() {
        return descriptions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return descriptions.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return htmlTexts.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_ingredient_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tvIngredientName)).setText(descriptions.get(groupPosition));
        // getIdentifier gives 0 for an unknown icon name, which leaves the image empty.
        ((ImageView) convertView.findViewById(R.id.ivIngredientIcon)).setImageResource(
                context.getResources().getIdentifier(icon, "drawable", context.getPackageName()));
        return convertView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_ingredient_child, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tvIngredientText)).setText(Html.fromHtml(htmlTexts.get(groupPosition)));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}

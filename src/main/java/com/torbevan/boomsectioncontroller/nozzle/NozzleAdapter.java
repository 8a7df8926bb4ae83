/*
 * List adapter that shows each Nozzle as a row coloured with the nozzle's colour, with its name in
 * white text. Item ids are nozzle ids, not positions. Each row's edit button carries its position
 * as a tag and shares one listener that opens CreateNozzleActivity for that nozzle.
 */
package com.torbevan.boomsectioncontroller.nozzle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbevan.boomsectioncontroller.R;
import com.torbevan.boomsectioncontroller.activity.CreateNozzleActivity;

import java.util.List;

public class NozzleAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<Nozzle> nozzles;
    boolean enabled;
    private View.OnClickListener onItemEditClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag set in getView is the row position, which maps back to the nozzle.
            int itemIndex = (int) view.getTag();
            Intent intent = new Intent(context, CreateNozzleActivity.class);
            // Passes the nozzle id, not the list position, under the extra "isoNozzleId".
            intent.putExtra("isoNozzleId", nozzles.get(itemIndex).getId());
            // Needed because the Context may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    };

    public NozzleAdapter(Context context, List<Nozzle> nozzleList) {
        this.context = context;
        this.nozzles = nozzleList;
        this.enabled = true;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return nozzles.size();
    }

    @Override
    public Object getItem(int position) {
        return nozzles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the nozzle's own id, so callers get ids rather than positions.
        return nozzles.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Coloured row with the nozzle name drawn on the nozzle's colour
        convertView = inflater.inflate(R.layout.colored_spinner_item, null);
        TextView txt = (TextView) convertView.findViewById(R.id.spinner_dropdown_textview);
        txt.setText(nozzles.get(position).getName());
        RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.layout_container);
        // Color.parseColor throws IllegalArgumentException if the nozzle's colour string is
        // malformed.
        layout.setBackgroundColor(Color.parseColor(nozzles.get(position).getColor()));
        txt.setTextColor(Color.WHITE);
        ImageView editButton = (ImageView) convertView.findViewById(R.id.edit_button);
        editButton.setTag(position);
        editButton.setOnClickListener(onItemEditClick);
        // The tag and listener are attached, but the button is hidden, so this listener cannot be
        // reached from the row.
        editButton.setVisibility(View.GONE);
        return convertView;
    }
}

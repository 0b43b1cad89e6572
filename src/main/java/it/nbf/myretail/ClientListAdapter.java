/*
 * Renders CardRow items as list rows with up to three text lines and an arrow icon, coloured from
 * shared preferences. getView passes every call to buildView. buildView either inflates a new row
 * and caches its views in a ClientViewHolder tag, or reuses a recycled row and its tag. It then
 * reapplies colours and lays the row out by row type: "S" rows show their texts with per-row size,
 * bold and colour, and any other row becomes a single centred "load other data" line. The display
 * type given to the constructor decides whether the third text line is shown.
 */
package it.nbf.myretail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.CardRow;

import java.util.List;

public class ClientListAdapter extends ArrayAdapter<CardRow> {

	Context context;
	/**
	 * Display type from the constructor; only "02" shows the third text line of data rows.
	 */
	String type;
	
	public ClientListAdapter(Context context, int resource, List<CardRow> clients, String dispType) {
		super(context, resource, clients);
		this.context = context;
		type = dispType;
	}
	
	@SuppressLint("InflateParams")
	public View buildView(int position, View convertView, ViewGroup parent) {
		
		View v = null;
		CardRow rowItem = getItem(position);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		ClientViewHolder holder;
		
		// A null convertView means a new row: inflate it, find its views once and keep them in the
		// tag. A recycled row must come from this adapter, since its tag is cast back to
		// ClientViewHolder.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ClientViewHolder();
            v = mInflater.inflate(R.layout.clientelistrow_layout, null);

            holder.icon = (ImageView) v.findViewById(R.id.clientelistrow_imgListItem);
            holder.title = (TextView) v.findViewById(R.id.clientelistrow_txtClienteTesto01);
            holder.subtitle = (TextView) v.findViewById(R.id.clientelistrow_txtClienteTesto02);
            holder.detail = (TextView) v.findViewById(R.id.clientelistrow_txtClienteTesto03);
            
            try {
                v.getResources().getDrawable(R.drawable.list_item_arrow).setColorFilter(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
                		preferences.getString("pref_fc02", v.getResources().getString(R.string.lbl_fc02))), PorterDuff.Mode.SRC_ATOP); 
            } 
            catch(Exception e) {
            	v.getResources().getDrawable(R.drawable.list_item_arrow).setColorFilter(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) + v.getResources().getString(R.string.lbl_fc02)), PorterDuff.Mode.SRC_ATOP);
            }
            // The icon gets a drawable fetched from the context, a separate fetch from the
            // drawable whose colour filter was set just above.
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.list_item_arrow));

            v.setTag(holder);
        }
		else {
            holder = (ClientViewHolder) convertView.getTag();
            v = convertView;
        }
		
		// Colours are set on every call because a recycled row still carries the previous row's
		// colours. Each colour is the lbl_prefcolor string followed by a stored preference value.
		// If any of the six parses fails, the catch sets all six from the resource defaults,
		// overwriting those already applied.
		try {
			holder.title.setBackgroundColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					preferences.getString("pref_c02", v.getResources().getString(R.string.lbl_c02))));
			holder.subtitle.setBackgroundColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					preferences.getString("pref_c02", v.getResources().getString(R.string.lbl_c02))));
			holder.detail.setBackgroundColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					preferences.getString("pref_c02", v.getResources().getString(R.string.lbl_c02))));
			holder.title.setTextColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					preferences.getString("pref_fc02", v.getResources().getString(R.string.lbl_fc02))));
			holder.subtitle.setTextColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					preferences.getString("pref_fc02", v.getResources().getString(R.string.lbl_fc02))));
			holder.detail.setTextColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					preferences.getString("pref_fc02", v.getResources().getString(R.string.lbl_fc02))));
		}
		catch (Exception e) {
			holder.title.setBackgroundColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					v.getResources().getString(R.string.lbl_c02)));
			holder.subtitle.setBackgroundColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					v.getResources().getString(R.string.lbl_c02)));
			holder.detail.setBackgroundColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					v.getResources().getString(R.string.lbl_c02)));
			holder.title.setTextColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					v.getResources().getString(R.string.lbl_fc02)));
			holder.subtitle.setTextColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					v.getResources().getString(R.string.lbl_fc02)));
			holder.detail.setTextColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					v.getResources().getString(R.string.lbl_fc02)));
		}
		
		// Rows flagged "S" carry data; any other row is the "load other data" entry
		if (rowItem.getRowType().equals("S")) {
			rowItem.getRowType();
			holder.icon.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.VISIBLE);
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.title.setText(rowItem.getTextA());
			holder.subtitle.setText(rowItem.getTextB());
			holder.subtitle.setPadding(0, 0, 0, 0);
			holder.subtitle.setGravity(Gravity.LEFT);
			// A size of zero or less keeps the text size the view already has; the same rule holds
			// for the second and third lines below.
			if (rowItem.getSizeA().intValue() > 0)
				holder.title.setTextSize(rowItem.getSizeA().intValue());
			if (rowItem.getBoldA())
				holder.title.setTypeface(null, Typeface.BOLD);
			// A non-empty per-row colour replaces the preference text colour set above; an empty
			// one leaves that colour in place.
			if (!rowItem.getText01Color().equals(""))
				holder.title.setTextColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					(rowItem.getText01Color().equals("") ? preferences.getString("pref_fc02", v.getResources().getString(R.string.lbl_fc02)) : rowItem.getText01Color())));
			if (rowItem.getSizeB().intValue() > 0)
				holder.subtitle.setTextSize(rowItem.getSizeB().intValue());
			if (rowItem.getBoldB())
				holder.subtitle.setTypeface(null, Typeface.BOLD);
			if (!rowItem.getText02Color().equals(""))
				holder.subtitle.setTextColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					(rowItem.getText02Color().equals("") ? preferences.getString("pref_fc02", v.getResources().getString(R.string.lbl_fc02)) : rowItem.getText02Color())));
		
			// Only display type "02" shows the third line; for any other type it is hidden,
			// including on a recycled row that had it shown.
			if (type.equals("02")) {
				holder.detail.setVisibility(View.VISIBLE);
				holder.detail.setText(rowItem.getTextC());
				holder.detail.setPadding(0, 0, 0, 0);
				holder.detail.setGravity(Gravity.LEFT);
				if (rowItem.getSizeC().intValue() > 0)
					holder.detail.setTextSize(rowItem.getSizeC().intValue());
				if (rowItem.getBoldC())
					holder.detail.setTypeface(null, Typeface.BOLD);
				if (!rowItem.getText03Color().equals(""))
					holder.detail.setTextColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
							(rowItem.getText03Color().equals("") ? preferences.getString("pref_fc02", v.getResources().getString(R.string.lbl_fc02)) : rowItem.getText03Color())));
			}
			else
				holder.detail.setVisibility(View.GONE);
		}
		else {
			// For non-"S" rows the subtitle alone fills the row width, with 20-pixel side padding,
			// and shows the load-other-data label centred both ways.
			holder.title.setVisibility(View.GONE);
			holder.detail.setVisibility(View.GONE);
			holder.icon.setVisibility(View.GONE);
			holder.subtitle.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			holder.subtitle.setLayoutParams(params);
			holder.subtitle.setPadding(20, 0 , 20, 0);
			holder.subtitle.setGravity(Gravity.CENTER_VERTICAL);
			holder.subtitle.setText(context.getString(R.string.lbl_loadotherdata));
			holder.subtitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		}
		
		// The row background is set last from pref_c02, falling back to lbl_c02 when the stored
		// value does not parse.
		try {
			v.setBackgroundColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					preferences.getString("pref_c02", v.getResources().getString(R.string.lbl_c02))));
		}
		catch (Exception e) {
			v.setBackgroundColor(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
					v.getResources().getString(R.string.lbl_c02)));
		}
		
		return v;
    }
	
    /**
     * Delegates to buildView, which owns row creation and reuse.
     */
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildView(position, convertView, parent);
	}
    
	/**
	 * View references cached per row so recycled rows skip the findViewById lookups.
	 */
	private class ClientViewHolder {
		public ImageView icon;
        public TextView title;
        public TextView subtitle;
        public TextView detail;
    }
}

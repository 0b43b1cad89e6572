/*
 * Binds HelpItem2 entries to row views for an AdapterView. The rows are built from
 * helplistrow_layout, with a holder that caches the arrow image and the title. getView delegates
 * to buildRowView, which inflates only when no recycled view is supplied and otherwise reads the
 * holder from the view's tag. On each call, text and background colours are read from pref_fc02
 * and pref_c02 in the default SharedPreferences, falling back to the lbl_fc02 and lbl_c02
 * resources when the stored value does not parse.
 */
package it.nbf.myretail;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.HelpItem2;

import java.util.List;

/**
 * Binds HelpItem2 items to helplistrow_layout. getRowType() "S" shows the row title with an arrow.
 * Any other type shows lbl_loadotherdata centred, with the arrow gone. getRowType() must not be
 * null.
 */
public class HelpAdapter extends ArrayAdapter<HelpItem2> {
	
	/**
	 * The same Context passed to ArrayAdapter; used for preferences, strings and drawables.
	 */
	Context context;
	
	/**
	 * Stored as the row's tag so that recycled rows skip findViewById.
	 */
	private class HelpViewHolder {
        public ImageView image;
        public TextView title;
    }
	
	public HelpAdapter(Context context, int textViewResourceId,List<HelpItem2> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}	
	
	/**
	 * convertView must be null or a view this method returned earlier, because its tag is cast to
	 * HelpViewHolder.
	 */
	public View buildRowView(int position, View convertView, ViewGroup parent) {
	
		HelpViewHolder holder = null;
		HelpItem2 rowItem = getItem(position);

		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);		
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new HelpViewHolder();
			
			// Inflated with no parent, so the root's layout_ attributes from the XML are not
			// applied.
			convertView = inflater.inflate(R.layout.helplistrow_layout, null);
			holder.image = (ImageView) convertView.findViewById(R.id.helplistrow_imgListItem);
	        holder.title = (TextView) convertView.findViewById(R.id.helplistrow_txtTitolo);
	        
			// Arrow tint comes from pref_fc02, with lbl_fc02 used when the stored value fails
			// Color.parseColor.
			try {
				Drawable imageArrow = convertView.getResources().getDrawable(R.drawable.list_item_arrow);
				imageArrow.setColorFilter(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))), PorterDuff.Mode.SRC_ATOP);
				
			} catch(Exception ex) {
				Drawable imageArrow = convertView.getResources().getDrawable(R.drawable.list_item_arrow);
				imageArrow.setColorFilter(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_fc02)), PorterDuff.Mode.SRC_ATOP);
			}				
			holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.list_item_arrow));
			convertView.setTag(holder);
		} else
			holder = (HelpViewHolder) convertView.getTag();
		
		if (rowItem.getRowType().equals("S")) {
			holder.image.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.VISIBLE);
			// Padding and gravity are set again because the view may be recycled from a
			// placeholder row, which uses 20 px side padding and centring.
			holder.title.setPadding(0, 0, 0, 0);
			holder.title.setGravity(Gravity.LEFT);
			holder.title.setText(rowItem.getTitle());
		} else {
			holder.image.setVisibility(View.GONE);
			holder.title.setVisibility(View.VISIBLE);
			// Full-width LayoutParams let CENTER gravity centre the text across the whole row.
			holder.title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.WRAP_CONTENT));
			holder.title.setPadding(20, 0, 20, 0);
			holder.title.setGravity(Gravity.CENTER);
			holder.title.setText(context.getString(R.string.lbl_loadotherdata));
		}
	
		// A single unparsable preference sends both the text and background colours to their
		// defaults.
		try {
			holder.title.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));
			holder.title.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
		} catch (Exception ex) {
			holder.title.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_fc02)));
			holder.title.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
		}
		
		// The row background falls back to lbl_c02 alone when pref_c02 does not parse.
		try {
			convertView.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
		} catch (Exception ex) {
			convertView.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
		}
		
		return convertView;
	}	
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildRowView(position, convertView, parent);
	}
}

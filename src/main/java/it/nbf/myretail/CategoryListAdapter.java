/*
 * Turns a list of Category items into list rows, each showing the category code as title, its
 * description beneath and an arrow icon. getView hands every request to buildView. buildView
 * inflates the row layout, gathers its three views into a CategoryViewHolder stored as the row's
 * tag, tints the arrow drawable from the pref_fc02 colour preference and then fills in the texts.
 * The Context given to the constructor supplies both the default shared preferences and the icon
 * drawable.
 */
package it.nbf.myretail;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.nbf.evoapplibrary.Category;

import java.util.List;

public class CategoryListAdapter extends ArrayAdapter<Category> {
	
	/**
	 * Context from the constructor; buildView reads it for the default shared preferences and for
	 * the arrow drawable put into the icon.
	 */
	Context context;
	
	public CategoryListAdapter(Context context, int resource, List<Category> categories) {
		super(context, resource, categories);
		this.context = context;
	}
	
	/**
	 * Builds the row for position. Both branches inflate a fresh categorialistrow_layout and run
	 * the same setup, so the result is the same whether or not convertView is null. The shared
	 * last step sets the title and description from the item at position.
	 */
	public View buildView(int position, View convertView, ViewGroup parent) {
		
		View v = null;
		Category rowItem = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		CategoryViewHolder holder = new CategoryViewHolder();

		if (convertView == null) {
            v = mInflater.inflate(R.layout.categorialistrow_layout, null);
			holder = new CategoryViewHolder();
            holder.icon = (ImageView) v.findViewById(R.id.categorialistrow_imgListItem);
            holder.title = (TextView) v.findViewById(R.id.categorialistrow_txtTitolo);
            holder.description = (TextView) v.findViewById(R.id.categorialistrow_txtDescr);
            
            // The filter is set on a separately fetched drawable, not on the instance the icon
            // receives below. An unparsable preference colour falls back to lbl_fc02.
            try {
                v.getResources().getDrawable(R.drawable.list_item_arrow).setColorFilter(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
                		preferences.getString("pref_fc02", v.getResources().getString(R.string.lbl_fc02))), PorterDuff.Mode.SRC_ATOP); 
            } 
            catch(Exception e) {
            	v.getResources().getDrawable(R.drawable.list_item_arrow).setColorFilter(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) + v.getResources().getString(R.string.lbl_fc02)), PorterDuff.Mode.SRC_ATOP);
            }
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.list_item_arrow));
            
            v.setTag(holder);
        }
		else {
            v = mInflater.inflate(R.layout.categorialistrow_layout, null);
            holder.icon = (ImageView) v.findViewById(R.id.categorialistrow_imgListItem);
            holder.title = (TextView) v.findViewById(R.id.categorialistrow_txtTitolo);
            holder.description = (TextView) v.findViewById(R.id.categorialistrow_txtDescr);
            
            
            try {
                v.getResources().getDrawable(R.drawable.list_item_arrow).setColorFilter(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) +
                		preferences.getString("pref_fc02", v.getResources().getString(R.string.lbl_fc02))), PorterDuff.Mode.SRC_ATOP); 
            } 
            catch(Exception e) {
            	v.getResources().getDrawable(R.drawable.list_item_arrow).setColorFilter(Color.parseColor(v.getResources().getString(R.string.lbl_prefcolor) + v.getResources().getString(R.string.lbl_fc02)), PorterDuff.Mode.SRC_ATOP);
            }
            
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.list_item_arrow));
            
            v.setTag(holder);
        }
		
		// The title shows the category code, not a name; the description goes to the second text
		// view.
		holder.title.setText(rowItem.getCode());
		holder.description.setText(rowItem.getDescription());
		
        return v;
    }
    
    /**
     * Holds the row's icon and two text views so buildView can fill them after inflation; it is
     * attached to the row with setTag.
     */
    private class CategoryViewHolder {
    	public ImageView icon;
        public TextView title;
        public TextView description;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildView(position, convertView, parent);
	}
}

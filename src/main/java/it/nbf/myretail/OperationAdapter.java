/*
 * Binds OperationRow items to opelistrow_layout for an AdapterView, with two kinds of row. "N"
 * entries show an arrow, a title and a description inside a content area whose height depends on
 * the screen. Any other row type becomes a bold section header showing getSectionTitle(). getView
 * delegates to buildRowView, which reuses a tagged OperationViewHolder or inflates a row and
 * caches one. Sizes go through dpToPx and isTablet, which both read the display metrics; colours
 * come from pref_c02, pref_fc02 and pref_bc02 in the default SharedPreferences, each appended to
 * lbl_prefcolor before parsing.
 */
package it.nbf.myretail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.OperationRow;

import java.util.List;

public class OperationAdapter extends ArrayAdapter<OperationRow>{
	
	/**
	 * The same Context given to ArrayAdapter; dpToPx and isTablet read its display metrics.
	 */
	Context context;
	
	/**
	 * Cached in the row's tag; mainLayout is looked up but not otherwise touched in this class.
	 */
	private class OperationViewHolder {
        public ImageView image;
        public LinearLayout mainLayout;
        public LinearLayout contentLayout;
        public TextView title;
        public TextView description;
    }
	
	public OperationAdapter(Context context, int textViewResourceId,List<OperationRow> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}
	
	/**
	 * Converts dp to pixels from the horizontal physical dpi rather than the logical density:
	 * density = xdpi / 160. For example, xdpi 320 gives 2.0, so dpToPx(10) returns 20; xdpi 400
	 * gives 2.5 and returns 25.
	 */
	public int dpToPx(int dp) {
	    float density = context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT;
	    return Math.round(dp * density);
	}	
	
	/**
	 * convertView must be null or a view from this method, because its tag is cast to
	 * OperationViewHolder; getRowType() must not be null.
	 */
	@SuppressLint("InflateParams")
	public View buildRowView(int position, View convertView, ViewGroup parent) {
	
		OperationViewHolder holder = null;
		OperationRow rowItem = getItem(position);

		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);		
		
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new OperationViewHolder();
			
			// No parent is passed, so the XML root's layout_ attributes are not applied.
			convertView = mInflater.inflate(R.layout.opelistrow_layout, null);
			holder.image = (ImageView) convertView.findViewById(R.id.opelistrow_imgListItem);
			holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.opelistrow_contentLayout);
			holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.opelistrow_mainLayout);
	        holder.title = (TextView) convertView.findViewById(R.id.opelistrow_txtTitolo);
	        holder.description = (TextView) convertView.findViewById(R.id.opelistrow_txtDescr);
			
			// Arrow tint comes from pref_fc02, falling back to lbl_fc02 if the value does not
			// parse.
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
			holder = (OperationViewHolder) convertView.getTag();

		// Entry row. The description's padding, gravity and typeface are set again because the
		// view may be recycled from a header row.
		if (rowItem.getRowType().equals("N")) {
			holder.image.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.VISIBLE);
			holder.description.setVisibility(View.VISIBLE);

			holder.title.setText(rowItem.getTitle());
			holder.title.setPadding(dpToPx(10), 0, dpToPx(10), 0);
            
            holder.description.setText(rowItem.getDescription());
            holder.description.setPadding(dpToPx(10), 0, dpToPx(10), 0);
            
            holder.description.setGravity(Gravity.LEFT);
            holder.description.setTypeface(null, Typeface.NORMAL);

			// Imposta l'altezza del layout del contenuto
			getContext().getResources().getDisplayMetrics();
			// Height in dp is densityDpi / xdpi * 60, an int divided by a float, giving a float.
			// For example, densityDpi 480 and xdpi 400 give 1.2 * 60 = 72, and dpToPx(72) at
			// density 2.5 is 180 px.
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			float height = metrics.densityDpi / metrics.xdpi * 60;
			holder.contentLayout.setLayoutParams(new LinearLayout.LayoutParams(0,dpToPx(Math.round(height)),1f));
			
			// Altezza fissa se il rapporto densityDpi / xdpi è minore di 1
			if ((metrics.densityDpi / metrics.xdpi) < 1.0f) {
				// With densityDpi 320 and xdpi 400 the ratio is 0.8, which would give 48 dp; this
				// line replaces it with 60 dp, which is 150 px at xdpi 400.
				holder.contentLayout.setLayoutParams(new LinearLayout.LayoutParams(0,dpToPx(60),1f));
			}

			// Imposta l'altezza del layout del contenuto per i tablet
			if ( isTablet() ) {
				// The tablet check runs last, so 100 dp overrides both heights set above.
				holder.contentLayout.setLayoutParams(new LinearLayout.LayoutParams(0,dpToPx(100),1f));
			}
			
			// Modifica margine (padding) del layout del contenuto
			holder.contentLayout.setPadding(dpToPx(0), 0, dpToPx(0), 0);
            
			// Entry colours: backgrounds come from pref_c02 and text from pref_fc02, and any parse
			// failure switches all four to the resource defaults.
			try {
				holder.title.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
				holder.description.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));

				holder.title.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));
				holder.description.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));
			} catch (Exception ex) {
				holder.title.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
				holder.description.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));

				holder.title.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_fc02)));
				holder.description.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_fc02)));
			}
		} else {
			// Section header: the arrow and title are GONE, and the description carries the
			// section title.
			holder.image.setVisibility(View.GONE);
			holder.title.setVisibility(View.GONE);
			holder.description.setVisibility(View.VISIBLE);
			
			// MATCH_PARENT width with CENTER_VERTICAL layout gravity; padding is 10 dp
			// horizontally and 5 dp vertically, converted through dpToPx.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.CENTER_VERTICAL;
			holder.description.setLayoutParams(param);
			holder.description.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));
			holder.description.setGravity(Gravity.CENTER_VERTICAL);
			holder.description.setText(rowItem.getSectionTitle());
			// This setGravity replaces the CENTER_VERTICAL set two lines above, so the header text
			// ends up left-aligned.
			holder.description.setGravity(Gravity.LEFT);
            holder.description.setTypeface(null, Typeface.BOLD);
            
			// Imposta le dimensioni del layout del contenuto
			holder.contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.WRAP_CONTENT));
			// The content area wraps the header instead of using the fixed height that entry rows
			// get.
			holder.contentLayout.setPadding(0, 0, 0, 0);
            holder.contentLayout.setGravity(Gravity.CENTER_VERTICAL);
            
			// Header colours swap the entry scheme: the background comes from pref_bc02 and the
			// text from pref_c02. On a parse failure nothing further is set, so the view keeps
			// whatever colours it already had.
			try {
				holder.description.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_bc02", convertView.getResources().getString(R.string.lbl_bc02))));
				holder.description.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
			} catch (Exception ex) { }            
		}

		// The row background uses pref_c02, falling back to lbl_c02.
		try {
			convertView.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));            
		} catch (Exception ex) {
			convertView.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
		}				
		
		return convertView;
	}
	
    // Diagonale dello schermo in pollici di almeno 6.5
    public boolean isTablet() {
        // Diagonal in inches, from pixel counts divided by each axis's dpi. For example, 1200x1920
        // px at 213 dpi gives about 5.63 and 9.01, a diagonal of about 10.6, so true; 1080x1920 at
        // 440 dpi gives about 2.45 and 4.36, a diagonal of about 5.0, so false.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        float y = metrics.heightPixels/metrics.ydpi;
        float x = metrics.widthPixels /metrics.xdpi;
        double diag = Math.sqrt(x*x + y*y) ;

        if  (diag >= 6.5) {
                return true;
        } else {
                return false;
        }
    }	
	
	/**
	 * ArrayAdapter entry point; every row is built by buildRowView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildRowView(position, convertView, parent);
	}
}

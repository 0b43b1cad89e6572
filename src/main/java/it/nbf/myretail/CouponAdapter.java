/*
 * Turns a list of CouponRow objects into row views for an AdapterView. getView hands every request
 * to buildRowView. When no recycled row is supplied, buildRowView inflates couponlistrow_layout
 * and caches its six child views in a CouponViewHolder stored as the row's tag; otherwise it reads
 * that holder back. It then sets visibility, text and layout details according to the row type,
 * because a recycled row may still carry the state of a different row. Colours come from the
 * default SharedPreferences keys pref_fc02 (text) and pref_c02 (background), each appended to the
 * lbl_prefcolor string and parsed, with resource defaults used when parsing fails.
 */
package it.nbf.myretail;

import android.annotation.SuppressLint;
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

import it.nbf.evoapplibrary.CouponRow;

import java.text.DecimalFormat;
import java.util.List;

public class CouponAdapter extends ArrayAdapter<CouponRow>{
	
	/**
	 * The same Context given to the superclass, so getContext() returns it too; it is used for
	 * preferences, strings and drawables.
	 */
	Context context;
	
	/**
	 * One instance lives in each inflated row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private class CouponViewHolder {
        public ImageView image;
        public TextView regularPrice;
        public TextView couponPrice;
        public TextView subtitle;
        public TextView title;
        public TextView validity;
    }
	
	/**
	 * textViewResourceId and objects go to ArrayAdapter, which owns the list that getItem reads.
	 * The resource id is never used for inflation, because getView is overridden and buildRowView
	 * inflates its own layout.
	 */
	public CouponAdapter(Context context, int textViewResourceId,List<CouponRow> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;	
	}	
	
	/**
	 * convertView is either null, so a row is inflated, or a view this method returned earlier,
	 * because its tag is cast to CouponViewHolder. getRowType() must not be null: "S" renders a
	 * coupon and any other value renders a placeholder row holding lbl_loadotherdata.
	 */
	@SuppressLint("InflateParams")
	public View buildRowView(int position, View convertView, ViewGroup parent) {
	
		CouponViewHolder holder = null;
		CouponRow rowItem = getItem(position);

		// Read on every call, so colour and currency preferences take effect whenever rows are
		// rebound.
		SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);		
		
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new CouponViewHolder();
			
			// No parent is passed (hence the lint suppression), so the root's layout_ attributes
			// from the XML are not applied.
			convertView = mInflater.inflate(R.layout.couponlistrow_layout, null);
			holder.image = (ImageView) convertView.findViewById(R.id.couponlistrow_imgListItem);
			holder.regularPrice = (TextView) convertView.findViewById(R.id.couponlistrow_txtCouponPrezzoDescr1);
			holder.couponPrice = (TextView) convertView.findViewById(R.id.couponlistrow_txtCouponPrezzoDescr2);
	        holder.subtitle = (TextView) convertView.findViewById(R.id.couponlistrow_txtCouponSottotitolo);
	        holder.title = (TextView) convertView.findViewById(R.id.couponlistrow_txtCouponTitolo);
	        holder.validity = (TextView) convertView.findViewById(R.id.couponlistrow_txtCouponValiditaUtilizzoAl);
			
			// Tints the arrow drawable with pref_fc02. If the stored value does not parse,
			// Color.parseColor throws IllegalArgumentException and the catch uses the lbl_fc02
			// default instead.
			try {
				Drawable imageArrow = convertView.getResources().getDrawable(R.drawable.list_item_arrow); 
				imageArrow.setColorFilter(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))), PorterDuff.Mode.SRC_ATOP);
				
			} catch(Exception ex) {
				Drawable imageArrow = convertView.getResources().getDrawable(R.drawable.list_item_arrow); 
				imageArrow.setColorFilter(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_fc02)), PorterDuff.Mode.SRC_ATOP);
			}					
		
			// The arrow is set only at inflation; recycled rows keep the image they already hold.
			holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.list_item_arrow));
			convertView.setTag(holder);
		} else
			holder = (CouponViewHolder) convertView.getTag();

		// Coupon row. The subtitle is hidden here, but its text is still filled in below.
		if (rowItem.getRowType().equals("S")) {
			holder.regularPrice.setVisibility(View.VISIBLE);
			holder.couponPrice.setVisibility(View.VISIBLE);
			holder.image.setVisibility(View.VISIBLE);
			holder.subtitle.setVisibility(View.GONE);
			holder.title.setVisibility(View.VISIBLE);
			holder.validity.setVisibility(View.VISIBLE);
			holder.title.setText(rowItem.getTitle());
			// The subtitle is blanked when it equals the title; for example, title and subtitle
			// both "Milk" give "".
			holder.subtitle.setText(rowItem.getTitle().equals(rowItem.getSubtitle()) ? "" : rowItem.getSubtitle());
			// An empty date stays empty; a value d becomes lbl_validofinoal + " " + d.
			holder.validity.setText(rowItem.getValidUntil().equals("") ? rowItem.getValidUntil() : context.getString(R.string.lbl_validofinoal) + " " + rowItem.getValidUntil());
			// The price type decides the two price lines: "P" shows amounts, "S" a discount, "A"
			// free text, and any other value hides both.
			if (rowItem.getPriceType().equals("P")) {
				// Gli importi sono espressi in centesimi
				if (!rowItem.getFullPrice().equals(rowItem.getCouponPrice())) {
					holder.regularPrice.setVisibility(View.VISIBLE);
					holder.couponPrice.setVisibility(View.VISIBLE); 
					// Example: "1250" parses to 1250f, dividing by 100.00 gives 12.5, and
					// DecimalFormat("0.00") prints 12.50 using the default locale's decimal
					// separator. A non-numeric price makes Float.parseFloat throw
					// NumberFormatException, and nothing here catches it.
					holder.regularPrice.setText(context.getString(R.string.lbl_prezzointero) + ": " + appPreferences.getString("pref_servimportovaluta", context.getString(R.string.lbl_euro)) + " " + new DecimalFormat("0.00").format(Float.parseFloat(rowItem.getFullPrice()) / 100.00).toString());
					holder.couponPrice.setText(context.getString(R.string.lbl_prezzocouponiamo) + ": " + appPreferences.getString("pref_servimportovaluta", context.getString(R.string.lbl_euro)) + " " + new DecimalFormat("0.00").format(Float.parseFloat(rowItem.getCouponPrice()) / 100.00).toString());
				} else {
					holder.regularPrice.setVisibility(View.VISIBLE);
					// Equal prices: only regularPrice shows, labelled lbl_prezzocouponiamo, with
					// the currency placed after the amount, so "990" gives 9.90 followed by the
					// currency.
					holder.regularPrice.setText(context.getString(R.string.lbl_prezzocouponiamo) + ": " + new DecimalFormat("0.00").format(Float.parseFloat(rowItem.getCouponPrice()) / 100.00).toString() + appPreferences.getString("pref_servimportovaluta", context.getString(R.string.lbl_euro)));
					// INVISIBLE rather than GONE, so the empty line keeps its space in the layout.
					holder.couponPrice.setVisibility(View.INVISIBLE);
				}
			} else if (rowItem.getPriceType().equals("S")) {
				holder.regularPrice.setVisibility(View.VISIBLE);
				// getDiscountPercent() is shown as given between lbl_sconto and lbl_perc, with no
				// parsing.
				holder.regularPrice.setText(context.getString(R.string.lbl_sconto) + ": " + rowItem.getDiscountPercent() + " " + context.getString(R.string.lbl_perc));
				holder.couponPrice.setVisibility(View.INVISIBLE);			
			} else if (rowItem.getPriceType().equals("A")) {
				holder.regularPrice.setVisibility(View.VISIBLE);
				holder.regularPrice.setText(rowItem.getPriceText());
				holder.couponPrice.setVisibility(View.INVISIBLE);		
			} else {
				// GONE removes both price lines from the layout entirely.
				holder.regularPrice.setVisibility(View.GONE);
				holder.couponPrice.setVisibility(View.GONE);
			}
			// Resets the padding and gravity that a placeholder row may have left on this recycled
			// view.
			holder.validity.setPadding(0, 0, 0, 0);
			holder.validity.setGravity(Gravity.LEFT);
		} else {
			// Placeholder row: only validity stays visible. It is stretched to full width, centred
			// with 20 px side padding and holds lbl_loadotherdata; title is INVISIBLE, so it still
			// takes space.
			holder.image.setVisibility(View.GONE);
			holder.regularPrice.setVisibility(View.INVISIBLE);
			holder.couponPrice.setVisibility(View.INVISIBLE);
			holder.subtitle.setVisibility(View.GONE);
			holder.title.setVisibility(View.INVISIBLE);
			holder.validity.setVisibility(View.VISIBLE);
			holder.validity.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.WRAP_CONTENT));
			holder.validity.setPadding(20, 0, 20, 0);
			holder.validity.setGravity(Gravity.CENTER);
			holder.validity.setText(context.getString(R.string.lbl_loadotherdata));
		}

		// Text colour pref_fc02 and background pref_c02 go to all five text views. A single
		// unparsable preference sends all of them to the catch, which applies lbl_fc02 and
		// lbl_c02; a default that fails to parse would throw out of the method.
		try {
			holder.regularPrice.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));
			holder.couponPrice.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));
			holder.subtitle.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));
			holder.title.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));
			holder.validity.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));
			
			holder.regularPrice.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
			holder.couponPrice.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
			holder.subtitle.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
			holder.title.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
			holder.validity.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
		} catch (Exception ex) {
			holder.regularPrice.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_fc02)));
			holder.couponPrice.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_fc02)));
			holder.subtitle.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_fc02)));
			holder.title.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_fc02)));
			holder.validity.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_fc02)));

			holder.regularPrice.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
			holder.couponPrice.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
			holder.subtitle.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
			holder.title.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
			holder.validity.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
		}
		
		// The row background uses the same pref_c02 colour as the text views, with the same
		// fallback.
		try {
			convertView.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + appPreferences.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
		} catch (Exception ex) {
			convertView.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
		}		

		return convertView;
	}
	
	/**
	 * ArrayAdapter entry point; all the binding happens in buildRowView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildRowView(position, convertView, parent);
	}	
}

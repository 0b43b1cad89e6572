/*
 * Builds each row of the movement history list from an ItemStyle. buildView inflates the row
 * layout or reuses a recycled row, keeping the five TextViews in the view's tag so a reused row
 * skips the lookups. An N row becomes a single centred line; other rows have their specs parsed,
 * then each value takes its spec's visibility and size and the preferred font colour, and the
 * amount line is recoloured last. Colours come from the default shared preferences, fall back to
 * string resources, and get the lbl_prefcolor prefix before Color.parseColor.
 */
package it.nbf.myretail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.ItemStyle;

import java.util.List;

/**
 * Rows of the movement history. Each movement shows its five values (firstValue to fifthValue)
 * with the size and visibility of their specs; the fourth spec's text is the colour
 * of the fourth value (the amount). listType "02" puts each spec's text before its value. A row whose
 * rowType is "N" is the "load other data" entry.
 */
public class StoricoRowAdapter extends ArrayAdapter<ItemStyle> {

	/**
	 * Kept to read shared preferences and string resources in buildView.
	 */
	Context context;
	String type;

	public StoricoRowAdapter(Context context, int resource, List<ItemStyle> rows, String listType) {
		super(context, resource, rows);
		this.context = context;
		type = listType;
	}

	@SuppressLint("InflateParams")
	public View buildView(int position, View convertView, ViewGroup parent) {

		View v;
		ItemStyle rowItem = getItem(position);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		TextView[] texts;

		// A null convertView means there is no row to recycle, so the layout is inflated and its
		// five text views cached in the tag; otherwise the tag already holds that array.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = mInflater.inflate(R.layout.storicorow_layout, null);
			texts = new TextView[] {(TextView) v.findViewById(R.id.storicorow_txtTesto01), (TextView) v.findViewById(R.id.storicorow_txtTesto02),
					(TextView) v.findViewById(R.id.storicorow_txtTesto03), (TextView) v.findViewById(R.id.storicorow_txtTesto04), (TextView) v.findViewById(R.id.storicorow_txtTesto05)};
			v.setTag(texts);
		}
		else {
			v = convertView;
			texts = (TextView[]) v.getTag();
		}
		// The storno button of a row swiped earlier does not carry over to a reused row.
		LinearLayout btnLayout = (LinearLayout) v.findViewById(R.id.storicorow_btnLayout);
		btnLayout.removeAllViews();
		btnLayout.setVisibility(View.GONE);

		// The pref_fc02 preference falls back to the lbl_fc02 string when it is unset, and the
		// same colour is applied to every text view below.
		String fontColor = preferences.getString("pref_fc02", v.getResources().getString(R.string.lbl_fc02));
		String prefix = v.getResources().getString(R.string.lbl_prefcolor);

		// Only the first text view is used here; the others are hidden because a reused row may
		// have shown them.
		if (rowItem.getRowType().equals("N")) {
			for (int i = 1; i < texts.length; i++)
				texts[i].setVisibility(View.GONE);
			texts[0].setVisibility(View.VISIBLE);
			texts[0].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			texts[0].setTextColor(Color.parseColor(prefix + fontColor));
			texts[0].setText(context.getString(R.string.lbl_loadotherdata));
		}
		else {
			// Specs are parsed again on every bind before the five parallel arrays below are
			// filled; index i of each array belongs to text view i.
			rowItem.parseSpecs();
			String[] values = {rowItem.getFirstValue(), rowItem.getSecondValue(), rowItem.getThirdValue(), rowItem.getFourthValue(), rowItem.getFifthValue()};
			Integer[] sizes = {rowItem.getFirstSize(), rowItem.getSecondSize(), rowItem.getThirdSize(), rowItem.getFourthSize(), rowItem.getFifthSize()};
			Boolean[] visible = {rowItem.getFirstVisible(), rowItem.getSecondVisible(), rowItem.getThirdVisible(), rowItem.getFourthVisible(), rowItem.getFifthVisible()};
			// The fourth slot's label is empty, so the amount never gets a label, even with
			// listType 02.
			String[] labels = {rowItem.getFirstText(), rowItem.getSecondText(), rowItem.getThirdText(), "", rowItem.getFifthText()};
			for (int i = 0; i < texts.length; i++) {
				texts[i].setVisibility(visible[i] ? View.VISIBLE : View.GONE);
				texts[i].setGravity(Gravity.LEFT);
				texts[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, sizes[i]);
				texts[i].setTextColor(Color.parseColor(prefix + fontColor));
				// Example: with type 02, label "Data" and value "01/02", the text is "Data 01/02";
				// an empty label or any other type gives just "01/02".
				texts[i].setText((type.equals("02") && !labels[i].equals("") ? labels[i] + " " : "") + values[i]);
			}
			// The fourth value is the amount, coloured by its spec (green credit, red debit by default).
			try {
				// If the colour fails to parse, the exception is swallowed and the amount keeps
				// the font colour set in the loop.
				texts[3].setTextColor(Color.parseColor(prefix + rowItem.getFourthColor()));
			}
			catch (Exception e) {
			}
		}

		// The background comes from pref_c02; if that value fails to parse, the lbl_c02 resource
		// is used instead.
		try {
			v.setBackgroundColor(Color.parseColor(prefix + preferences.getString("pref_c02", v.getResources().getString(R.string.lbl_c02))));
		}
		catch (Exception e) {
			v.setBackgroundColor(Color.parseColor(prefix + v.getResources().getString(R.string.lbl_c02)));
		}
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildView(position, convertView, parent);
	}
}

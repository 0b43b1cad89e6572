/*
 * Turns a list of StatsRow items into list rows: each item becomes either a two-column statistics
 * row or a single-line section header, depending on its row type. getView hands every request to
 * bindView. bindView inflates a row once, keeps its child views in a ViewHolder for reuse, and
 * then restyles every child on each bind, because a recycled view may last have been drawn for the
 * other row type. Text sizes, paddings and the rounded value background are scaled by isTablet and
 * dpToPx. Colours come from the default SharedPreferences, with resource strings used when a
 * stored colour cannot be parsed.
 */
package it.nbf.myretail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.nbf.evoapplibrary.StatsRow;

import java.text.DecimalFormat;
import java.util.List;

public class StatsRowAdapter extends ArrayAdapter<StatsRow> {

    /**
     * Used by dpToPx, isTablet and the preference lookups, so it must be the context whose
     * resources match the screen the list is drawn on.
     */
    Context context;

    public StatsRowAdapter(Context context, int layoutResourceId, List<StatsRow> data) {
        super(context, layoutResourceId, data);
        this.context = context;
    }

    /**
     * Holds the row's child views so that findViewById runs only when a row is first inflated;
     * bindView stores it as the row view's tag and reads it back from recycled views.
     */
    private class ViewHolder {
        public TextView title01;
        public TextView value01;
        public TextView descr01;
        public TextView title02;
        public TextView value02;
        public TextView descr02;
        public LinearLayout contentLayout;
    }

    /**
     * Scales by the horizontal physical dpi, not the density bucket. For example, with xdpi 320,
     * 20dp becomes round(20 * 320 / 160) = 40 px. Math.round gives the nearest whole pixel.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

	/**
	 * The null parent in inflate triggers this lint; with no parent, the root's XML layout params
	 * are not applied, which is why contentLayout gets explicit LayoutParams in both branches.
	 */
	@SuppressLint("InflateParams")
	public View bindView(int pos, View convertView, ViewGroup parent) {

        // getItem returns the element at pos in the list given to the constructor.
        StatsRow rowData = getItem(pos);

        // Fetched on every bind, so preference changes show up the next time a row is drawn. The
        // currency prefix and the colour keys (pref_c02, pref_fc02, pref_bc02) all come from here.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        ViewHolder holder=null;

        // A null convertView means nothing can be recycled: inflate the row layout and cache its
        // children in a new holder. Otherwise the holder attached earlier by setTag is reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.statslistrow_layout, null);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.statslistrow_contentLayout);
            holder.title01 = (TextView) convertView.findViewById(R.id.statslistrow_txtTitolo01);
            holder.value01 = (TextView) convertView.findViewById(R.id.statslistrow_txtValore01);
            holder.descr01 = (TextView) convertView.findViewById(R.id.statslistrow_txtDescr01);
            holder.title02 = (TextView) convertView.findViewById(R.id.statslistrow_txtTitolo02);
            holder.value02 = (TextView) convertView.findViewById(R.id.statslistrow_txtValore02);
            holder.descr02 = (TextView) convertView.findViewById(R.id.statslistrow_txtDescr02);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // "N" rows show two values; any other row is shown as a section header
        if (rowData.getRowType().equals("N")) {

            // A recycled row may come from a header bind, which set these views to GONE, so all
            // six are made visible again here.
            holder.title01.setVisibility(View.VISIBLE);
            holder.value01.setVisibility(View.VISIBLE);
            holder.descr01.setVisibility(View.VISIBLE);
            holder.title02.setVisibility(View.VISIBLE);
            holder.value02.setVisibility(View.VISIBLE);
            holder.descr02.setVisibility(View.VISIBLE);

            // Undoes the header styling (left gravity, bold text, side padding) that a recycled
            // view may still carry.
            holder.title01.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            holder.title01.setTypeface(null, Typeface.NORMAL);
            holder.title01.setPadding(0, 0, 0, 0);
            holder.title01.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet()?26F:13F);

            // Restores full-width content with 20dp side padding; the header branch sets that
            // padding to zero.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            holder.contentLayout.setLayoutParams(params);
            holder.contentLayout.setPadding(dpToPx(20), 0, dpToPx(20), 0);

            // Width 0 with weight 1 on each title splits the row width evenly between the two
            // columns.
            LinearLayout.LayoutParams params01 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            holder.title01.setLayoutParams(params01);
            LinearLayout.LayoutParams params02 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            holder.title02.setLayoutParams(params02);

            // Vertical title padding doubles on tablets, the same way text sizes double.
            if (isTablet()) {
                holder.title01.setPadding(0, dpToPx(20), 0, dpToPx(20));
                holder.title02.setPadding(0, dpToPx(20), 0, dpToPx(20));
            } else {
                holder.title01.setPadding(0, dpToPx(10), 0, dpToPx(10));
                holder.title02.setPadding(0, dpToPx(10), 0, dpToPx(10));
            }

            holder.title01.setText(rowData.getTitle01());

            // determina le dimensioni del carattere in modo proporzionato alla lunghezza della stringa da mostrare
            try {
                // Every format uses three size tiers based on the displayed string length: under 6
                // characters, under 9, and 9 or more. For DEC, the raw value is treated as
                // hundredths. For example, "12345" becomes 123.45, which has 6 characters and gets
                // the middle tier (16sp, or 38sp on tablets); "999" becomes 9.99 and gets the
                // largest tier. The decimal separator follows the default locale.
                if (rowData.getFormat01().equals("DEC")) {
                    if (new DecimalFormat("0.00").format(Double.parseDouble(rowData.getValue01()) / 100.0).length()<6) {
                        holder.value01.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 44F : 22F);
                    } else if (new DecimalFormat("0.00").format(Double.parseDouble(rowData.getValue01()) / 100.0).length()<9) {
                        holder.value01.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 38F : 16F);
                    } else {
                        holder.value01.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 32F : 10F);
                    }
                    holder.value01.setText(new DecimalFormat("0.00").format(Double.parseDouble(rowData.getValue01()) / 100.0));
                } else if (rowData.getFormat01().equals("CUR")) {
                    // The length test covers the whole shown text, with the preferred currency
                    // label (or the lbl_euro resource when none is stored) plus a space placed in
                    // front. With a one-character label, "€ 9.99" is 6 characters long and so
                    // drops to the middle tier.
                    if ((sharedPrefs.getString("pref_servimportovaluta", convertView.getResources().getString(R.string.lbl_euro)) + " " +
                            new DecimalFormat("0.00").format(Double.parseDouble(rowData.getValue01()) / 100.0)).length()<6) {
                        holder.value01.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 44F : 22F);
                    } else if ((sharedPrefs.getString("pref_servimportovaluta", convertView.getResources().getString(R.string.lbl_euro)) + " " +
                            new DecimalFormat("0.00").format(Double.parseDouble(rowData.getValue01()) / 100.0)).length()<9) {
                        holder.value01.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 38F : 16F);
                    } else {
                        holder.value01.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 32F : 10F);
                    }
                    holder.value01.setText(sharedPrefs.getString("pref_servimportovaluta", convertView.getResources().getString(R.string.lbl_euro)) + " " +
                            new DecimalFormat("0.00").format(Double.parseDouble(rowData.getValue01()) / 100.0));
                } else {
                    // Any other format is shown unchanged, and its size is chosen from the raw
                    // string length.
                    if (rowData.getValue01().length()<6) {
                        holder.value01.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 44F : 22F);
                    } else if (rowData.getValue01().length()<9) {
                        holder.value01.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 38F : 16F);
                    } else {
                        holder.value01.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 32F : 10F);
                    }
                    holder.value01.setText(rowData.getValue01());
                }
            } catch (Exception ex) {
                // Reached when Double.parseDouble rejects the value or a format/preference lookup
                // throws. The raw value is then shown with the same length-based sizing, so the
                // cell is never left with text from a previous bind.
                if (rowData.getValue01().length()<6) {
                    holder.value01.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 44F : 22F);
                } else if (rowData.getValue01().length()<9) {
                    holder.value01.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 38F : 16F);
                } else {
                    holder.value01.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 32F : 10F);
                }
                holder.value01.setText(rowData.getValue01());
            }

            // INVISIBLE rather than GONE keeps the description's space, so both columns stay the
            // same height whether or not they have a description.
            if (!rowData.getDescr01().equals("")) {
                holder.descr01.setVisibility(View.VISIBLE);
                holder.descr01.setText(rowData.getDescr01());
            } else {
                holder.descr01.setVisibility(View.INVISIBLE);
            }

            // The second column repeats the first column's logic exactly, including thresholds and
            // sizes; a change to one column's sizing has to be made in both to keep them matching.
            holder.title02.setText(rowData.getTitle02());

            // determina le dimensioni del carattere in modo proporzionato alla lunghezza della stringa da mostrare
            try {
                // Same DEC/CUR/raw handling as the first column, applied to value02 and format02.
                if (rowData.getFormat02().equals("DEC")) {
                    if (new DecimalFormat("0.00").format(Double.parseDouble(rowData.getValue02()) / 100.0).length()<6) {
                        holder.value02.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 44F : 22F);
                    } else if (new DecimalFormat("0.00").format(Double.parseDouble(rowData.getValue02()) / 100.0).length()<9) {
                        holder.value02.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 38F : 16F);
                    } else {
                        holder.value02.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 32F : 10F);
                    }
                    holder.value02.setText(new DecimalFormat("0.00").format(Double.parseDouble(rowData.getValue02()) / 100.0));
                } else if (rowData.getFormat02().equals("CUR")) {
                    if ((sharedPrefs.getString("pref_servimportovaluta", convertView.getResources().getString(R.string.lbl_euro)) + " " +
                            new DecimalFormat("0.00").format(Double.parseDouble(rowData.getValue02()) / 100.0)).length()<6) {
                        holder.value02.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 44F : 22F);
                    } else if ((sharedPrefs.getString("pref_servimportovaluta", convertView.getResources().getString(R.string.lbl_euro)) + " " +
                            new DecimalFormat("0.00").format(Double.parseDouble(rowData.getValue02()) / 100.0)).length()<9) {
                        holder.value02.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 38F : 16F);
                    } else {
                        holder.value02.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 32F : 10F);
                    }
                    holder.value02.setText(sharedPrefs.getString("pref_servimportovaluta", convertView.getResources().getString(R.string.lbl_euro)) + " " +
                            new DecimalFormat("0.00").format(Double.parseDouble(rowData.getValue02()) / 100.0));
                } else {
                    if (rowData.getValue02().length() < 6) {
                        holder.value02.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 44F : 22F);
                    } else if (rowData.getValue02().length() < 9) {
                        holder.value02.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 38F : 16F);
                    } else {
                        holder.value02.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 32F : 10F);
                    }
                    holder.value02.setText(rowData.getValue02());
                }
            } catch (Exception ex) {
                // Same fallback as the first column: raw value02 text, sized by raw length.
                if (rowData.getValue02().length()<6) {
                    holder.value02.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 44F : 22F);
                } else if (rowData.getValue02().length()<9) {
                    holder.value02.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 38F : 16F);
                } else {
                    holder.value02.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet() ? 32F : 10F);
                }
                holder.value02.setText(rowData.getValue02());
            }

            if (!rowData.getDescr02().equals("")) {
                holder.descr02.setVisibility(View.VISIBLE);
                holder.descr02.setText(rowData.getDescr02());
            } else {
                holder.descr02.setVisibility(View.INVISIBLE);
            }

            // Corner radius equal to the size (90dp, or 180dp on tablets) rounds the drawable into
            // a pill or circle. This single instance becomes the background of both value views
            // further down.
            GradientDrawable shape = new GradientDrawable();
            shape.setSize(dpToPx(isTablet()?180:90), dpToPx(isTablet()?180:90));
            shape.setCornerRadius(dpToPx(isTablet()?180:90));
            try {
                // Outline colour is the lbl_prefcolor prefix plus the stored pref_bc02 hex; if
                // Color.parseColor rejects it, the resource default lbl_bc02 is used instead.
                shape.setStroke(dpToPx(1), Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + sharedPrefs.getString("pref_bc02", convertView.getResources().getString(R.string.lbl_bc02))));
            } catch (Exception ex) {
                shape.setStroke(dpToPx(1), Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_bc02)));
            }

            // Sets the same visibility as the two description checks above, based on whether each
            // description is empty.
            holder.descr01.setVisibility(rowData.getDescr01().equals("") ? View.INVISIBLE : View.VISIBLE);
            holder.descr02.setVisibility(rowData.getDescr02().equals("") ? View.INVISIBLE : View.VISIBLE);

            // Backgrounds use pref_c02, title and description text use pref_fc02, and value text
            // uses pref_bc02, which matches the outline. If any parse throws partway through, the
            // catch repaints all six views from resource defaults, so the row never mixes stored
            // and default colours.
            try {
                holder.title01.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + sharedPrefs.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
                holder.title01.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + sharedPrefs.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));
                holder.value01.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + sharedPrefs.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
                holder.value01.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + sharedPrefs.getString("pref_bc02", convertView.getResources().getString(R.string.lbl_bc02))));
                holder.descr01.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + sharedPrefs.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
                holder.descr01.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + sharedPrefs.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));
                holder.title02.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + sharedPrefs.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
                holder.title02.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + sharedPrefs.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));
                holder.value02.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + sharedPrefs.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
                holder.value02.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + sharedPrefs.getString("pref_bc02", convertView.getResources().getString(R.string.lbl_bc02))));
                holder.descr02.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + sharedPrefs.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
                holder.descr02.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + sharedPrefs.getString("pref_fc02", convertView.getResources().getString(R.string.lbl_fc02))));
            } catch (Exception ex) {
                holder.title01.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
                holder.title01.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_fc02)));
                holder.value01.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
                holder.value01.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_bc02)));
                holder.descr01.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
                holder.descr01.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_fc02)));
                holder.title02.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
                holder.title02.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_fc02)));
                holder.value02.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
                holder.value02.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_bc02)));
                holder.descr02.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
                holder.descr02.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_fc02)));
            }
            // The fill shares pref_c02 with the row background. If it fails to parse, the shape
            // keeps no fill colour, and only the stroke and the view's own background show.
            try {
                shape.setColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + sharedPrefs.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
            } catch (Exception ex) {
                // do nothing
            }
            // An empty value keeps the flat background colour set above instead of the outlined
            // shape.
            if (!rowData.getValue01().equals("")) {
                // View.setBackground exists only from API 16 (JELLY_BEAN); older releases need the
                // deprecated setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.value01.setBackground(shape);
                } else {
                    holder.value01.setBackgroundDrawable(shape);
                }
            }
            if (!rowData.getValue02().equals("")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.value02.setBackground(shape);
                } else {
                    holder.value02.setBackgroundDrawable(shape);
                }
            }
        } else {
            // Header rows: only title01 remains, showing the group title. GONE collapses the other
            // five views so they take no space.
            holder.title01.setVisibility(View.VISIBLE);
            holder.value01.setVisibility(View.GONE);
            holder.descr01.setVisibility(View.GONE);
            holder.title02.setVisibility(View.GONE);
            holder.value02.setVisibility(View.GONE);
            holder.descr02.setVisibility(View.GONE);

            holder.title01.setText(rowData.getGroupTitle());

            // Title01 loses its weight-based width from the two-column branch and spans the full
            // row.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.gravity = Gravity.CENTER_VERTICAL;
            holder.title01.setLayoutParams(titleParams);
            // The last gravity call, LEFT, is the one in effect, so the bold group title is
            // left-aligned between 20dp side paddings.
            holder.title01.setPadding(dpToPx(20), dpToPx(5), dpToPx(20), dpToPx(5));
            holder.title01.setGravity(Gravity.CENTER_VERTICAL);
            holder.title01.setText(rowData.getGroupTitle());
            holder.title01.setGravity(Gravity.LEFT);
            holder.title01.setTypeface(null, Typeface.BOLD);
            holder.title01.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet()?26F:13F);

            // Zero margins and padding on contentLayout remove the 20dp side padding that the
            // two-column branch gives it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            params.topMargin = 0;
            params.bottomMargin = 0;
            holder.contentLayout.setLayoutParams(params);
            holder.contentLayout.setPadding(0, 0, 0, 0);
            holder.contentLayout.setGravity(Gravity.CENTER_VERTICAL);

            // Header colours are fixed hex values added to the lbl_prefcolor prefix, not read from
            // preferences. If parsing fails, the view keeps whatever colours it had before.
            try {
                holder.title01.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + "EEEEEE"));
                holder.title01.setTextColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + "96989B"));
            } catch (Exception ex) {
                // do nothing
            }

        }

        convertView.setTag(holder);

        try {
            // The whole row uses the same pref_c02 background as the value cells, with the lbl_c02
            // resource as fallback, so header and statistics rows share one base colour.
            convertView.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + sharedPrefs.getString("pref_c02", convertView.getResources().getString(R.string.lbl_c02))));
        } catch (Exception ex) {
            convertView.setBackgroundColor(Color.parseColor(convertView.getResources().getString(R.string.lbl_prefcolor) + convertView.getResources().getString(R.string.lbl_c02)));
        }

        return convertView;
	}

    /**
     * Computed again on every call from the current DisplayMetrics, so it stays correct after a
     * configuration change, though bindView calls it many times per row.
     */
    public boolean isTablet() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // calcolare le diagonali non corrette utilizzando solo l’altezza e larghezza
        // Dividiamo le giuste altezze e la larghezza da dpi 
        float yInches= dm.heightPixels/dm.ydpi;
        // Pixels divided by the dpi of the same axis give physical inches. For example, 1080×1920
        // at 440 dpi gives about 2.45 × 4.36 inches.
        float xInches= dm.widthPixels/dm.xdpi;
        // calcola la diagonale corretta utilizzando teorema di Pitagora
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        // Continuing that example, the diagonal of about 5.0 inches is below 6.5, so the device
        // counts as a phone. 1600×2560 at 320 dpi gives 5 × 8 inches, about 9.4, so it counts as a
        // tablet.
        return diagonalInches>=6.5;
    }

    /**
     * ListView calls this for every visible position; all binding and recycling happen in
     * bindView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }
}

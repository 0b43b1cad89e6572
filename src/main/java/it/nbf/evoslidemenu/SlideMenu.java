/*
 * Builds the whole menu in code. The constructor stacks a header image above a scrolling list, and
 * each addEntry adds one row view while also keeping the entry. init must run before entries are
 * added: the current row is found from the activity's TITOLO extra, and taps go to the navigator
 * set there. Without init, no row is marked current and a tap only hides the panel. toggle opens
 * or closes the panel; a tap hides it and calls openSection with the current entry's code.
 */
package it.nbf.evoslidemenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import it.nbf.evoslidemenu.menu.ScreenNavigator;

/**
 * Side panel with a header logo and the menu entries. Hidden until toggle opens it; a tap on an
 * entry closes it and hands the entry to the navigator. The entry whose title is the TITOLO of the
 * screen on show is the current one: it is drawn in its selected colours and opens nothing.
 */
public class SlideMenu extends LinearLayout {

    /**
     * The navigation callback of NavigationActivity, with the title before the section code.
     */
    public interface ScreenNavigator {
        void openScreen(int position, String code, String title, String subtitle, String sectionCode, String param01, String param02,
                        String param03, String param04, String param05, String param06, String param07, String callingScreen);
    }

    /**
     * One row of the menu. A flag of "S" makes it a section heading, which shows its section title.
     */
    public static class MenuEntry {
        /**
         * Passed back unchanged to openSection.
         */
        public int position;
        public Drawable icon;
        public String backgroundColor, selectedBackgroundColor, fontColor, selectedFontColor;
        public String label, code, sectionCode, sectionTitle, description, title;
        public String param01, param02, param03, param04, param05, param06;
        public String flag, iconUrl;
    }

    /**
     * Kept in step with the row views in list; clearEntries empties both together.
     */
    private final List<MenuEntry> entries = new ArrayList<>();
    private final ImageView header;
    private final LinearLayout list;
    private Activity activity;
    private it.nbf.evoslidemenu.menu.ScreenNavigator navigator;
    private int animationMs;

    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Starts hidden, so the first toggle opens the panel.
        setVisibility(GONE);
        // A clickable view consumes touches, so taps on the panel's empty area do not reach the
        // views behind it.
        setClickable(true);
        header = new ImageView(context);
        header.setPadding(16, 16, 16, 16);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        scroll.addView(list);
        // Height 0 with weight 1 makes the scroll area fill the space below the header.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void init(Activity activity, int menuResource, it.nbf.evoslidemenu.menu.ScreenNavigator navigator, int animationMs,
                     String selectedColor, String borderColor) {
        this.activity = activity;
        this.navigator = navigator;
        this.animationMs = animationMs;
        // A null or malformed colour falls back to light grey.
        setBackgroundColor(parse(borderColor, Color.LTGRAY));
    }

    public void setHeader(String color, Bitmap logo) {
        header.setBackgroundColor(parse(color, Color.WHITE));
        header.setImageBitmap(logo);
    }

    public void clearEntries() {
        entries.clear();
        list.removeAllViews();
    }

    public void addEntry(final MenuEntry entry) {
        entries.add(entry);
        boolean heading = "S".equals(entry.flag);
        // Decided once, when the row is added: a later change of TITOLO does not repaint it.
        // Headings are never current.
        boolean current = !heading && entry.title != null && entry.title.equals(currentTitle());
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(16, 12, 16, 12);
        row.setBackgroundColor(parse(current ? entry.selectedBackgroundColor : entry.backgroundColor, Color.WHITE));
        // The icon is 64 by 64 pixels, and only non-heading rows with a drawable get one.
        if (entry.icon != null && !heading) {
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(entry.icon);
            row.addView(icon, new LayoutParams(64, 64));
        }
        TextView text = new TextView(getContext());
        text.setText(heading ? entry.sectionTitle : entry.label);
        text.setPadding(16, 0, 0, 0);
        text.setTextColor(parse(current ? entry.selectedFontColor : entry.fontColor, Color.BLACK));
        row.addView(text);
        // Every non-heading row gets a listener, the current one included; headings get none.
        if (!heading) {
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(entry);
                }
            });
        }
        list.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void toggle(String selectedColor, String borderColor) {
        setBackgroundColor(parse(borderColor, Color.LTGRAY));
        // The current visibility decides the direction, so successive calls alternate between open
        // and closed.
        boolean opening = getVisibility() != VISIBLE;
        setVisibility(opening ? VISIBLE : GONE);
        if (opening) {
            // The panel opens below the screen's header (the first row of the content beside it),
            // so the header's menu button stays in sight and closes the panel again.
            View content = ((ViewGroup) getParent()).getChildAt(0);
            View screenHeader = content instanceof ViewGroup ? ((ViewGroup) content).getChildAt(0) : null;
            ((MarginLayoutParams) getLayoutParams()).topMargin = screenHeader == null ? 0 : content.getTop() + screenHeader.getBottom();
            requestLayout();
            // Starts one panel width to the left of its final place. getWidth is the width from
            // the last layout pass.
            TranslateAnimation slide = new TranslateAnimation(-getWidth(), 0, 0, 0);
            // A negative duration is clamped to 0.
            slide.setDuration(Math.max(animationMs, 0));
            startAnimation(slide);
            // Draws the panel above its siblings.
            bringToFront();
        }
    }

    private void open(MenuEntry entry) {
        // Hides the panel first, even when there is no navigator to call.
        setVisibility(GONE);
        if (navigator == null) return;
        String currentCode = "";
        // If several entries match the title, the last one's code wins; with no match, currentCode
        // stays "".
        for (MenuEntry e : entries) {
            if (!"S".equals(e.flag) && e.title != null && e.title.equals(currentTitle())) currentCode = e.code;
        }
        navigator.openSection(entry.position, entry.code, entry.sectionCode, entry.sectionTitle, entry.iconUrl, entry.title, entry.param01, entry.param02,
                entry.param03, entry.param04, entry.param05, entry.param06, currentCode);
    }

    private String currentTitle() {
        // Null when init has not run or the extra is absent; in both cases no row can be current.
        return activity == null ? null : activity.getIntent().getStringExtra("TITOLO");
    }

    /**
     * Color.parseColor throws on null or unknown text, and the caught exception turns into the
     * fallback colour.
     */
    private static int parse(String color, int fallback) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return fallback;
        }
    }
}

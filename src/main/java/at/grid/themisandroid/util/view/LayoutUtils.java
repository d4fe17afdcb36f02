/*
 * Static helpers that build Android views in code: dividers, bold or plain labels, icon buttons,
 * bulleted listings, titled RelativeLayouts, switches and text input fields. Sizes and colors come
 * from the app's dimension and color resources. Most helpers take -1 to mean "set no id" or "add
 * no rule". The layout params each helper sets decide which parent it fits: the ones using
 * RelativeLayout params (with an optional BELOW rule) go into a RelativeLayout, the LinearLayout
 * ones into a LinearLayout.
 */
package at.grid.themisandroid.util.view;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.themisandroid.R;
import at.grid.themisandroid.util.system.KeyboardUtils;
import at.grid.themisandroid.view.wrappers.LayoutTypeWrapper;

import java.util.List;

public class LayoutUtils {

    /**
     * Adds a divider with margins above and below and no view id.
     */
    public static void addDividerToLL(Activity activity, LinearLayout linearLayout) {
        addDividerToLL(activity, linearLayout, true, true, -1);
    }

    public static void addDividerToLL(Activity activity, LinearLayout linearLayout, int id) {
        addDividerToLL(activity, linearLayout, true, true, id);
    }

    /**
     * Does nothing when either argument is null. The divider is a plain View whose height comes
     * from divider_height. Its background is the target layout's own divider drawable, so it looks
     * like the layout's built-in dividers.
     */
    public static void addDividerToLL(Activity activity, LinearLayout linearLayout, boolean topMargin, boolean bottomMargin, int id) {
        if (activity == null || linearLayout == null)
            return;

        View divider = new View(activity);
        LinearLayout.LayoutParams dividerLayout =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.divider_height));

        int margin = (int) activity.getResources().getDimension(R.dimen.divider_padding);
        // Each side gets divider_padding only when its flag is set. With topMargin true and
        // bottomMargin false, the divider sits one padding below the previous child and directly
        // on top of the next.
        dividerLayout.setMargins(0, topMargin ? margin : 0, 0, bottomMargin ? margin : 0);

        divider.setLayoutParams(dividerLayout);
        divider.setBackground(linearLayout.getDividerDrawable());
        // -1 is the "no id" marker, so the view keeps its default id.
        if (id != -1)
            divider.setId(id);
        linearLayout.addView(divider);
    }

    // Adds the View of the LayoutTypeWrapper wrapper to the LL linearLayout.
    // Returns whether a divider should follow the view, as defined by the wrapper's Type.
    public static boolean addViewToLL(LayoutTypeWrapper wrapper, LinearLayout linearLayout) {
        if (wrapper == null || linearLayout == null)
            return false;

        View view = wrapper.getView();
        // A wrapper without a view adds nothing and reports false, so callers don't append a
        // divider after an empty slot.
        if (view != null) {
            linearLayout.addView(view);
            return wrapper.getType().addDividerAfterView();
        }
        return false;
    }

    /**
     * Builds a small, bold, all-caps label in the primary text color. Its layout gravity centers
     * it vertically, so it lines up beside the icon in createLLButtonWithIcon's horizontal row.
     */
    public static TextView createBoldCapsTextView(Activity activity, @StringRes int textId) {
        TextView textView = new TextView(activity);
        textView.setTextAppearance(activity, android.R.style.TextAppearance_Small);
        LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayout.gravity = Gravity.CENTER_VERTICAL;

        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setText(textId);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.textColorPrimary));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setAllCaps(true);

        textView.setLayoutParams(textLayout);
        return textView;
    }

    /**
     * Builds a clickable horizontal row with an icon followed by a bold caps label. The row
     * carries RelativeLayout params placed BELOW idBelowThis, so it must be added to a
     * RelativeLayout. Only the background and clickable flag are set here, and callers attach the
     * click listener. textViewId of -1 leaves the label without an id.
     */
    public static LinearLayout createLLButtonWithIcon(Activity activity, LayoutInflater inflater, @DrawableRes int iconId, @StringRes int stringResId,
                                                      int idBelowThis, int textViewId) {
        // Inflated without a parent, so the layout_ attributes on the icon layout's root are not
        // applied to it.
        RelativeLayout icon = (RelativeLayout) inflater.inflate(R.layout.icon, null, false);
        ImageView iconView = (ImageView) icon.findViewById(R.id.icon);
        iconView.setImageResource(iconId);
        int padding = (int) activity.getResources().getDimension(R.dimen.activity_vertical_margin);
        // Left padding uses dialog_margin and right padding uses activity_vertical_margin, spacing
        // the icon off the row edge and away from the label.
        iconView.setPadding((int) activity.getResources().getDimension(R.dimen.dialog_margin), 0, padding, 0);

        TextView textView = createBoldCapsTextView(activity, stringResId);
        if (textViewId != -1)
            textView.setId(textViewId);

        LinearLayout buttonLL = new LinearLayout(activity);
        RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        buttonLayout.addRule(RelativeLayout.BELOW, idBelowThis);
        int paddingM = (int) activity.getResources().getDimension(R.dimen.list_margin);
        buttonLL.setPadding(paddingM, paddingM, paddingM, paddingM);
        buttonLL.setLayoutParams(buttonLayout);
        buttonLL.setOrientation(LinearLayout.HORIZONTAL);
        // Gives the row the theme's selectable background as touch feedback and marks it
        // clickable.
        makeViewClickable(activity, buttonLL);

        buttonLL.addView(icon);
        buttonLL.addView(textView);
        return buttonLL;
    }

    /**
     * Builds a vertical block: a medium-sized header, then one horizontal row per item in list
     * order. An empty items list yields just the header. The block's bottom margin of
     * divider_padding separates it from whatever follows.
     */
    public static LinearLayout createListing(Activity activity, String header, List<String> items, boolean withBullet) {
        LinearLayout listingLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams listingWrapper = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listingWrapper.setMargins(0, 0, 0,
                (int) activity.getResources().getDimension(R.dimen.divider_padding));

        listingLayout.setOrientation(LinearLayout.VERTICAL);
        listingLayout.setLayoutParams(listingWrapper);

        TextView textView = new TextView(activity);
        textView.setText(header);
        LinearLayout.LayoutParams textViewLayout =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
        listingLayout.addView(textView, textViewLayout);

        for (String s : items) {
            LinearLayout listing = new LinearLayout(activity);
            listing.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams listingLayoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            listing.setLayoutParams(listingLayoutParams);

            // With bullets, each row starts with a small bullet glyph from R.string.bullet. The
            // item text is then indented by dialog_margin so it clears the bullet.
            if (withBullet) {
                TextView bullet = new TextView(activity);
                bullet.setLayoutParams(listingLayoutParams);
                bullet.setText(R.string.bullet);
                bullet.setTextAppearance(activity, android.R.style.TextAppearance_Small);
                listing.addView(bullet);
            }

            TextView listingTextView = new TextView(activity);
            listingTextView.setText(s);
            listingTextView.setTextAppearance(activity, android.R.style.TextAppearance_Small);
            LinearLayout.LayoutParams listingTextLayoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (withBullet)
                listingTextLayoutParams.setMargins((int) activity.getResources().getDimension(R.dimen.dialog_margin), 0, 0, 0);
            listingTextView.setLayoutParams(listingTextLayoutParams);

            listing.addView(listingTextView);
            listingLayout.addView(listing);
        }

        return listingLayout;
    }

    public static RelativeLayout createRLwithTitle(Activity activity, int id, String text) {
        return createRLwithTitle(activity, id, text, -1);
    }

    /**
     * Wraps a single title TextView in a full-width RelativeLayout with horizontal padding. The
     * title gets the given id so other views can be placed BELOW it.
     */
    public static RelativeLayout createRLwithTitle(Activity activity, int id, String text,
                                                   int hintColor) {
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams relativeLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding = (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin);
        relativeLayout.setPadding(padding, 0, padding, 0);
        relativeLayout.setLayoutParams(relativeLayoutParams);

        // title
        TextView title = new TextView(activity);
        title.setId(id);
        title.setText(text);
        // -1 keeps the theme's text color. If the requested color is the primary text color, it is
        // swapped for the hint color so titles look lighter than values. Any other color is used
        // as given.
        if (hintColor != -1){
            if (hintColor == ContextCompat.getColor(activity, R.color.textColorPrimary)) {
                title.setTextColor(ContextCompat.getColor(activity, R.color.textHintColor));
            } else {
                title.setTextColor(hintColor);
            }
        }
        title.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        relativeLayout.addView(title);
        return relativeLayout;
    }

    /**
     * Builds a switch for a RelativeLayout parent, with list_margin above and below.
     */
    public static SwitchCompat createSwitch(Activity activity, String text) {
        SwitchCompat switchCompat = new SwitchCompat(activity);
        RelativeLayout.LayoutParams switchLayout =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int listMargin = (int) activity.getResources().getDimension(R.dimen.list_margin);
        switchLayout.setMargins(0, listMargin, 0, listMargin);
        switchCompat.setLayoutParams(switchLayout);
        switchCompat.setText(text);
        // Hides the on/off text drawn on the thumb, leaving only the label.
        switchCompat.setShowText(false);
        // The text appearance is applied first because it sets a text color of its own. The black
        // color set after it is the one that stays.
        setTextAppearance(activity, switchCompat);
        switchCompat.setTextColor(ContextCompat.getColor(activity, R.color.black));
        return switchCompat;
    }

    /**
     * Builds a TextInputLayout whose hint floats above an inner TextInputEditText filled with the
     * given text. id -1 leaves the edit field without an id.
     */
    public static TextInputLayout createTextInputLayout(Activity activity, String hint, String text,
                                                        int id, int inputType) {
        TextInputLayout textInputLayout = new TextInputLayout(activity);
        textInputLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextInputEditText textInputView = new TextInputEditText(activity);
        if (id != -1)
            textInputView.setId(id);

        // Hides the soft keyboard as soon as the field loses focus, for example when focus moves
        // to another view.
        textInputView.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus)
                KeyboardUtils.hideKeyboard(v, activity);
        });

        // type 7 gets numeric input, type 13 multi-line text, everything else single-line text
        int typeClass = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        // INTEGER replaces the whole type, which also drops the sentence-caps flag. TEXTAREA ORs
        // the multi-line flag onto the default, so caps stay on. Any other value keeps the
        // default.
        switch (inputType) {
            case CmsAttribute.INTEGER:
                typeClass = InputType.TYPE_CLASS_NUMBER;
                break;
            case CmsAttribute.TEXTAREA:
                typeClass |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
        }

        textInputView.setInputType(typeClass);
        // The field gets LinearLayout params because TextInputLayout is itself a LinearLayout.
        textInputView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textInputView.setText(text);
        textInputLayout.setHint(hint);
        textInputLayout.addView(textInputView);
        return textInputLayout;
    }

    /**
     * Builds a primary-colored, vertically centered label for a RelativeLayout parent. It is
     * placed BELOW idBelowThis unless that is -1.
     */
    public static TextView createTextView(Activity activity, String text, int idBelowThis) {
        TextView label = new TextView(activity, null, android.R.style.TextAppearance_Large);
        RelativeLayout.LayoutParams labelLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (idBelowThis != -1)
            labelLayout.addRule(RelativeLayout.BELOW, idBelowThis);

        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        label.setText(text);
        // Sets the medium appearance first and the primary color after it, so the appearance does
        // not override the color.
        setTextAppearance(activity, label);
        label.setTextColor(ContextCompat.getColor(activity, R.color.textColorPrimary));

        label.setLayoutParams(labelLayout);
        return label;
    }

    /**
     * Returns "" instead of null for a missing field, so callers can call string methods on the
     * result.
     */
    public static String getStringFromEditText(EditText editText) {
        if (editText != null)
            return editText.getText().toString();
        return "";
    }

    /**
     * Looks up the theme's selectableItemBackground attribute and uses the drawable it points to
     * as the view's background. If the theme lacks it, getResourceId returns 0, and resource 0
     * removes the background.
     */
    public static void makeViewClickable(Activity activity, View view) {
        TypedArray typedArray = activity.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        view.setBackgroundResource(typedArray.getResourceId(0, 0));
        // Recycling returns the TypedArray to the framework, so it must not be read after this
        // line.
        typedArray.recycle();
        view.setClickable(true);
    }

    /**
     * From API 23 onward, the single-argument setTextAppearance with the Material medium style is
     * used. Older versions need the Context overload and the pre-Material medium style.
     */
    public static void setTextAppearance(Activity activity, TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAppearance(android.R.style.TextAppearance_Material_Medium);
        } else {
            textView.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
        }
    }

}

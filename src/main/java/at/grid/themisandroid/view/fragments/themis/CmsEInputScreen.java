/*
 * Provides a form fragment that edits an existing CMS element or creates a new one, typed as a
 * location or an observation. onCreateView loads or creates the element from the fragment
 * arguments on a background thread. It then builds one input view per displayable data attribute
 * on the main thread: a date button, a key or relation spinner, a switch, or a text field. These
 * go into attributeLayouts and onto the screen in a configured order. Each input also registers a
 * StorableAttribute, and createCmsElement later replays these to validate, copy values back into
 * the element and save it. editTextMap, the generated view ids and the due-date picker link typed
 * text to the area calculation and to due dates derived from the repeat setting.
 */
package at.grid.themisandroid.view.fragments.themis;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.LongAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsLocationTemplate;
import at.grid.themis.ontology.element.CmsMeasureTemplate;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ParcelCoordinator;
import at.grid.themisandroid.model.DB;
import at.grid.themisandroid.model.KeyTable;
import at.grid.themisandroid.settings.Settings;
import at.grid.themisandroid.util.IDGenerator;
import at.grid.themisandroid.util.MathUtils;
import at.grid.themisandroid.util.date.SelectedDate;
import at.grid.themisandroid.util.exceptions.ElementtypeNotSupportedException;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.view.LayoutUtils;
import at.grid.themisandroid.util.view.SnackbarUtils;
import at.grid.themisandroid.view.activities.LocObsActivity;
import at.grid.themisandroid.view.activities.editele.EditEleActivity;
import at.grid.themisandroid.view.adapters.CmsListAdapter;
import at.grid.themisandroid.view.fragments.TagFragment;
import at.grid.themisandroid.view.wrappers.LayoutTypeWrapper;
import at.grid.themisandroid.view.wrappers.LayoutTypeWrapper.LayoutType;
import at.grid.themisandroid.view.wrappers.OneLineItem;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * T is the concrete element type handed out by getElement and createCmsElement; the element read
 * back from saved state is cast to it unchecked.
 */
public class CmsEInputScreen<T extends CmsElement> extends TagFragment {

    /**
     * Returned by getFragmentTag and replaced by the value saved under "list_screen_tag" when
     * state is restored.
     */
    private String TAG = "cms_element_input_screen";

    /**
     * Holds "location" or "observation"; several branches compare it by string, and loadElement
     * only reads it from the arguments while it is still null.
     */
    private String elementtype = null;
    /**
     * -1 means no existing element was requested, in which case loadElement creates a new one.
     */
    private long elementId = -1;
    /**
     * -1 means no template; otherwise the template is loaded and applied to a newly created
     * element.
     */
    private long templateId = -1;
    private T element;
    /**
     * Kept so text fields can seed editTextMap from it when the element has no value source, and
     * saved across state restores.
     */
    private CmsElement template;


    /**
     * Latest text of each watched text field, keyed by attribute code; calculateNewArea reads the
     * dim* entries and setDateFromRepeat reads "repeatcount".
     */
    private Map<String, String> editTextMap = new HashMap<>();

    /**
     * View id of the repeat key spinner; stays -1 until that spinner is built, and
     * setDateFromRepeat looks the spinner up by it.
     */
    private int repeatId = -1;
    /**
     * Picker behind the "duedate" attribute, used by updateDueDate and parcelled into saved state;
     * dueDateButtonId is the id of the text view showing its value.
     */
    private SelectedDate dueDate;
    private int dueDateButtonId = -1;

    /**
     * Ids of the barcode and measure edit texts, looked up later by setBarcodeValue and
     * addMeasure.
     */
    private int barcodeId;
    private int measureId = -1;

    /**
     * Set when the due date was filled in programmatically rather than by the user; it makes the
     * duedate storable write the date even if the element had none.
     */
    private boolean wasDateChanged = false;

    /**
     * Wrapped input layouts keyed by attribute code in build order; onLayoutBuilt places the ones
     * missing from the configured input order in this order.
     */
    private LinkedHashMap<String, LayoutTypeWrapper> attributeLayouts;

    /**
     * Source of the ids given to generated views and dividers; the same instance is used while
     * building attributes and while placing them.
     */
    private IDGenerator idGenerator = new IDGenerator();

    /**
     * Ids set on the prenumber and postnumber text input layouts; either one being set makes
     * buildLayout assemble the combined number row.
     */
    private int prenumberId = -1;
    private int postnumberId = -1;

    /**
     * Id of the dimarea edit text, which calculateNewArea overwrites with the computed area.
     */
    private int areaId;

    /**
     * Attribute type of the attribute currently being built; the per-attribute builders read it
     * from here, and each StorableAttribute receives the value current at its creation.
     */
    private int type;

    /**
     * One entry per built input in build order; createCmsElement validates and applies them in
     * this order.
     */
    private List<StorableAttribute> storableAttributes = new ArrayList<>();

    /**
     * isEdit is true when an existing element was loaded by id, which stops the due date from
     * being recomputed; isCreating lets onResume skip the update that the layout build already
     * performs.
     */
    private boolean isEdit = false;
    private boolean isCreating = false;

    /**
     * In a checklist, settings restrict which attributes are shown and editable, and the element
     * is only saved if some attribute actually changed.
     */
    private boolean isChecklist = false;

    @LayoutRes
    private int layoutId = R.layout.scroll_view_container;

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Places one attribute layout in the container, preceded by a divider only when the previous
     * add returned true. When there is a previous attribute, the divider gets a fresh id that is
     * recorded on that previous wrapper through setDividerId; the very first divider gets id -1.
     * The result of LayoutUtils.addViewToLL is returned and decides whether the next layout gets a
     * divider, so callers must pass it back in.
     */
    private boolean addAttributeLayoutToContainer(LayoutTypeWrapper layout, boolean lastDividerAdded,
                                                  String previousCode, LinearLayout linearLayout, IDGenerator idGenerator) {
        if (lastDividerAdded) {
            int dividerId = -1;
            if (previousCode != null) {
                dividerId = idGenerator.getNextId();
                LayoutTypeWrapper previous = attributeLayouts.get(previousCode);
                if (previous != null) {
                    previous.setDividerId(dividerId);
                }
            }
            LayoutUtils.addDividerToLL(getActivity(), linearLayout, dividerId);
        }
        return LayoutUtils.addViewToLL(layout, linearLayout);
    }

    /**
     * Turns the element's data attributes into wrapped layouts in attributeLayouts. It does
     * nothing when no element is loaded, so loadElement or setElement must run first. Afterwards,
     * prenumber, number and postnumber are merged into one row.
     */
    private void buildLayout() throws ElementtypeNotSupportedException {

        if (element == null) return;

        // init attributes
        attributeLayouts = new LinkedHashMap<>();

        // create layout for each attribute that has a type we can deal with
        Settings settings = Settings.getInstance(getActivity());

        // Read once so settings can apply building-specific visibility to every attribute.
        boolean isBuilding = element.getAttributeValueBoolean("building");


        for (CmsAttribute attribute : element.getDataAttributes()) {

            // Stored in the field because buildLayout(Settings, ...) and its helpers read the
            // current type from there.
            type = attribute.getType();
            String code = attribute.getCode();

            // Skips an attribute when it is not configured for checklists in checklist mode, or
            // when settings hide it for this element type. A hidden attribute is also skipped
            // unless its code is repeat, repeatcount or icon. For example, a hidden "repeat"
            // attribute still gets its spinner so setDateFromRepeat can find it.
            if ((isChecklist && !settings.showInChecklist(code))
                    || (attribute.isHidden() && !code.equals("repeat") && !code.equals("repeatcount") && !code.equals("icon"))
                    || !settings.showAttribute(elementtype, code, false, isBuilding)) {
                continue;
            }

            // Types outside canCmsAttributeBeDisplayed get no input and no storable, so their
            // values are never written by this form.
            if (canCmsAttributeBeDisplayed(type)) {
                buildLayout(settings, attribute, idGenerator);
            }
        }


        // add layout including all number attributes
        if (prenumberId != -1 || postnumberId != -1) {
            // The number row is horizontal with the activity's horizontal margin as side padding,
            // holding prenumber, number and postnumber in that order.
            LinearLayout numberInputContainer = new LinearLayout(getActivity());
            LayoutParams llParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            int padding = (int) getActivity().getResources().getDimension(R.dimen.activity_horizontal_margin);
            numberInputContainer.setPadding(padding, 0, padding, 0);
            numberInputContainer.setOrientation(LinearLayout.HORIZONTAL);
            numberInputContainer.setLayoutParams(llParams);

            View view;
            LayoutTypeWrapper w;

            if (prenumberId != -1) {
                // The wrapper holds only the text input layout, already detached from its base in
                // buildLayout(Settings, ...), so it can be re-parented here. Width 0 with weight 1
                // lets the pre and post fields split the remaining width while the number field
                // wraps its content.
                w = attributeLayouts.remove("prenumber");
                view = w.getView();
                llParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                llParams.weight = 1;
                view.setLayoutParams(llParams);
                numberInputContainer.addView(view);
            }

            // The number is shown read-only with an empty label and registers no
            // StorableAttribute, so this row never writes the number back.
            LongAttribute numberAttribute = element.getLongAttribute("number");
            if (numberAttribute != null) {
                String number = numberAttribute.getValue();
                // This id is given to the number edit text and is used just below to find and
                // disable it.
                int numberInputId = idGenerator.getNextId();
                TextInputLayout textInputNumber = LayoutUtils.createTextInputLayout(
                        getActivity(), "", number, numberInputId, type);
                TextInputEditText numberInput = (TextInputEditText) textInputNumber.findViewById(numberInputId);
                numberInput.setEnabled(false);
                llParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                textInputNumber.setLayoutParams(llParams);
                numberInputContainer.addView(textInputNumber);
            }

            if (postnumberId != -1) {
                w = attributeLayouts.remove("postnumber");
                view = w.getView();
                llParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                llParams.weight = 1;
                view.setLayoutParams(llParams);
                numberInputContainer.addView(view);
            }

            // The row gets its own id so it is wrapped like any other attribute layout. If a
            // "number" entry already exists, put replaces its wrapper but keeps its place in the
            // LinkedHashMap order; otherwise the row is placed last.
            int containerId = idGenerator.getNextId();
            numberInputContainer.setId(containerId);
            LayoutTypeWrapper numberLayoutWrapper = new LayoutTypeWrapper(LayoutType.TEXT, numberInputContainer, containerId);
            attributeLayouts.put("number", numberLayoutWrapper);

        }
    }


    /*
     * CREATE LAYOUTS FOR SINGLE ATTRIBUTES
     */

    private void buildLayout(Settings settings, CmsAttribute a, IDGenerator idGenerator) {

        // Builds the input for one attribute and wraps it into attributeLayouts under its code.
        // The label is the settings label for this element type and code, falling back to the
        // attribute's own label. For the title of a building, the building_title string is used
        // instead.
        String code = a.getCode();

        // create base for input field
        int labelid = idGenerator.getNextId();
        String label = settings.getAttributeLabel(elementtype, code);
        if (label == null) {
            label = a.getLabel();
        }

        if (code.equals("title")) {
            // use the building title label in case of building
            boolean isBuilding = element.getAttributeValueBoolean("building");
            if (isBuilding) {
                label = getActivity().getString(R.string.building_title);
            }
        }


        // The base RelativeLayout carries a title view with labelid that date, key and relation
        // inputs are positioned below; text and boolean inputs drop it.
        RelativeLayout layoutBase = LayoutUtils.createRLwithTitle(getActivity(), labelid, label);
        int layoutId = idGenerator.getNextId();
        layoutBase.setId(layoutId);

        // construct input field
        LayoutType type;
        // this.type was set by the calling loop for the current attribute and picks the editor: a
        // date gets a date button, a key a key spinner, a relation a relation spinner, a boolean a
        // switch, and every other displayable type (text, textarea, integer, long) a text field.
        if (this.type == CmsAttribute.DATE) {

            buildLayoutDate(code, layoutBase, labelid, idGenerator);
            type = LayoutType.DATE;

        } else if (this.type == CmsAttribute.KEY) {

            // Only the "type" key reads a preselection from the "element_type" argument; -1 means
            // none, and buildLayoutKey then keeps the element's own value.
            int term = -1;
            if (code.equals("type")) {
                term = getIntFromBundle("element_type");
            }
            buildLayoutKey(code, layoutBase, labelid, term ,label, idGenerator);
            type = LayoutType.SPINNER;

        } else if (this.type == CmsAttribute.RELATION) {

            buildLayoutRelation(code, layoutBase, labelid);
            type = LayoutType.SPINNER;

        } else if (this.type == CmsAttribute.BOOLEAN) {

            // The switch shows the label itself, so the separate title view is removed.
            layoutBase.removeView(layoutBase.findViewById(labelid));
            buildLayoutBoolean(code, layoutBase, label);
            type = LayoutType.BOOLEAN;

        } else {

            // prefill title and description from the arguments if given
            String text = null;
            if (code.equals("title")) {
                text = getStringFromBundle("element_title");
            } else if (code.equals("description")) {
                text = getStringFromBundle("element_description");
            }

            // The label is handed to the text input layout instead, so the separate title is
            // removed.
            layoutBase.removeView(layoutBase.findViewById(labelid));
            buildLayoutText(code, layoutBase, label, text, idGenerator);
            type = LayoutType.TEXT;
        }


        // check if we want the attribute to be displayed in a line with another attribute
        View view;
        LayoutTypeWrapper w;
        // For prenumber and postnumber only the inner text input layout, found by the id
        // buildLayoutText set, is wrapped and detached. layoutBase is then dropped, so
        // buildLayout() can move the field into the shared number row.
        if (code.equals("prenumber")) {
            view = layoutBase.findViewById(prenumberId);
            w = new LayoutTypeWrapper(type, view, prenumberId);
            attributeLayouts.put(code, w);
            layoutBase.removeView(view);
        } else if (code.equals("postnumber")) {
            view = layoutBase.findViewById(postnumberId);
            w = new LayoutTypeWrapper(type, view, postnumberId);
            attributeLayouts.put(code, w);
            layoutBase.removeView(view);
        } else {
            // pack layout in layout wrapper
            w = new LayoutTypeWrapper(type, layoutBase, layoutId);
            attributeLayouts.put(code, w);
        }
    }

    /**
     * Adds a switch labelled with the attribute label, disabled when settings forbid editing the
     * attribute, and checked from the element's boolean value.
     */
    private void buildLayoutBoolean(String code, RelativeLayout layout, String label) {
        final SwitchCompat switchCompat = LayoutUtils.createSwitch(getActivity(), label);
        Settings settings = Settings.getInstance(getActivity());
        if (!settings.canEditAttribute(elementtype, code, isChecklist)) {
            switchCompat.setEnabled(false);
        }
        layout.addView(switchCompat);

        if (element != null) {
            switchCompat.setChecked(element.getAttributeValueBoolean(code));
        }

        // Writes the switch state back only when it differs from the element's value and reports
        // whether it did; "" + getValue() stores it as "true" or "false".
        storableAttributes.add(new StorableAttribute<Boolean>(code, type) {
            @Override
            public Boolean getValue() {
                return switchCompat.isChecked();
            }

            @Override
            public boolean setAttribute(CmsElement element) {
                boolean isChecked = getValue();
                if (element.getAttributeValueBoolean(code) != isChecked) {
                    element.setAttributeValue(getCode(), "" + getValue());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Adds a date button whose text view (buttonValueId) shows the chosen date and registers a
     * storable for it. For "duedate" it also adds a resubmission button and remembers the picker
     * in dueDate.
     */
    private void buildLayoutDate(final String code, RelativeLayout layout, int labelId, IDGenerator idGenerator) {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // add date selection button
        final int buttonValueId = idGenerator.getNextId();
        LinearLayout buttonLayout = LayoutUtils.createLLButtonWithIcon(
                getActivity(), inflater, R.drawable.ic_event_black_24dp, R.string.select_date, labelId, buttonValueId);
        final TextView dateText = (TextView) buttonLayout.findViewById(buttonValueId);

        Settings settings = Settings.getInstance(getActivity());
        // Only the button is disabled here; the picker created below is still attached to it.
        if (!settings.canEditAttribute(elementtype, code, isChecklist)) {
            buttonLayout.setEnabled(false);
        }

        int buttonId = idGenerator.getNextId();
        buttonLayout.setId(buttonId);
        layout.addView(buttonLayout);

        boolean noDate = true;

        // The picker starts at the current time unless the element already holds a date; noDate
        // records which case applied.
        Calendar cal = Calendar.getInstance();

        if (element != null) {
            DateAttribute dateAttribute = element.getDateAttribute(code);
            if (dateAttribute != null) {
                Date date = dateAttribute.getDate();
                if (date != null) {
                    cal.setTime(date);
                    noDate = false;
                }
            }
        }

        // Final copy and one-element array let the listener lambda and the storable read and
        // update these values later.
        final boolean noDateCopy = noDate;
        final boolean[] picked = {false};

        // Updates flagged as not user-changed always refresh the button text and mark the date as
        // picked (the due date also as changed). User-changed updates refresh the text only when
        // the element already had a date.
        final SelectedDate selectedDate = new SelectedDate(
                (action, userChanged) -> {
                    if (!userChanged && code.equals("duedate")) {
                        wasDateChanged = true;
                    }
                    if (!userChanged) {
                        picked[0] = true;
                    }
                    if (!userChanged || !noDateCopy) {
                        dateText.setText(action);
                    }
                }, buttonLayout, getActivity(), cal);

        // Stores the picker's current date.
        storableAttributes.add(new StorableAttribute<Date>(code, type) {
            @Override
            public Date getValue() {
                return selectedDate.getSelectedDate().getTime();
            }

            @Override
            public boolean setAttribute(CmsElement element) {
                // Example: a new element has no due date and nothing has touched the picker, so
                // date is null, picked is false and wasDateChanged is false, and nothing is
                // written. Once the repeat fills the date in, wasDateChanged is true and the
                // picker value is written. With an existing date, a write happens only if the
                // picker now holds a different one.
                DateAttribute attribute = element.getDateAttribute(code);
                Date date = null;
                if (attribute != null) {
                    date = attribute.getDate();
                }
                // A date is written when one was picked (or the due date was set from its
                // repeat) or when the picker holds another than the element had.
                if ((code.equals("duedate") && CmsEInputScreen.this.wasDateChanged || picked[0] || date != null)
                        && (date == null || !getValue().equals(date))) {
                    element.getDateAttribute(getCode()).setDate(getValue());
                    return true;
                }
                return false;
            }
        });



        // Keeping the picker and its text id lets setDateFromRepeat and a restored listener update
        // the due date later. The resubmission button recomputes the date from repeat and
        // repeatcount through updateDueDate.
        if (code.equals("duedate")) {
            dueDate = selectedDate;
            dueDateButtonId = buttonValueId;

            LinearLayout resubmitButtonLayout = LayoutUtils.createLLButtonWithIcon(
                    getActivity(), inflater, R.drawable.ic_refresh_black_24dp,
                    R.string.apply_resubmission, buttonId, -1);

            settings = Settings.getInstance(getActivity());
            if (!settings.canEditAttribute(elementtype, code, isChecklist)) {
                resubmitButtonLayout.setEnabled(false);
            }

            resubmitButtonLayout.setOnClickListener(v -> updateDueDate());
            layout.addView(resubmitButtonLayout);
        }
    }

    /**
     * Adds a spinner over the attribute's key table, every item showing the icon configured for
     * the code. When the code has no key table, only the title remains and no storable is
     * registered, so the attribute is never written.
     */
    private void buildLayoutKey(String code, RelativeLayout layout, int labelId, int term,
                                String label, IDGenerator idGenerator) {
        // create dropdown element for keys
        KeyTable keyTable = KeyTable.getKeyTable(code);
        int iconId = Settings.getIconForCode(code);
        if (keyTable != null) {

            final Spinner spinner = new Spinner(getActivity());
            SpinnerAdapter adapter = new CmsListAdapter(getActivity(),
                    keyTable.getTerms(), R.layout.icon_spinner_item, R.layout.simple_spinner_item,
                    new TwoLineIconItemWrapper<OneLineItem>(OneLineItem.class) {
                        @Override
                        public int getIcon(OneLineItem object, int pos) {
                            return iconId;
                        }
                    });
            spinner.setAdapter(adapter);
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, labelId);
            spinner.setLayoutParams(params);

            // A disabled spinner still gets its selection and storable, so saving compares the
            // unchanged value and normally reports no change.
            Settings settings = Settings.getInstance(getActivity());
            if (!settings.canEditAttribute(elementtype, code, isChecklist)) {
                spinner.setEnabled(false);
            }

            // offset is 1 in case of additional dummy item introduced by adapter
            int offset = code.equals("type") ? 0 : 1;
            int selected = -1;
            // set original selection
            if (element != null) {
                KeyAttribute keyAttribute = element.getKeyAttribute(code);
                if (keyAttribute != null) {
                    String value = keyAttribute.getValue();
                    selected = keyTable.getPositionOfTerm(value) + offset;
                }
            }
            // A term index passed in the arguments overrides the element's value. If
            // getPositionOfTerm returns -1 for a value, the offset makes the index 0 for ordinary
            // keys (first item) but leaves -1, no selection, for "type". For example, a term at
            // table position 2 becomes spinner index 3, or 2 for "type".
            if (term != -1) {
                String value = keyTable.getTerm(term);
                selected = keyTable.getPositionOfTerm(value) + offset;
            }
            // set listener
            if (code.equals("type") && elementtype.equals("observation")) {
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        CmsListAdapter listAdapter = ((CmsListAdapter) spinner.getAdapter());
                        // The adapter is told the selected position on every selection.
                        listAdapter.setSelectedItem(position);
                        if (getActivity() instanceof EditEleActivity) {
                            ((EditEleActivity) getActivity()).checkObservationType((int) id + 1);
                        } else if (getActivity() instanceof LocObsActivity) {
                            ((LocObsActivity) getActivity()).checkObservationType((int) id + 1);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        CmsListAdapter listAdapter = ((CmsListAdapter) spinner.getAdapter());
                        listAdapter.setSelectedItem(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            if (selected != -1) {
                spinner.setSelection(selected);
            }
            layout.addView(spinner);

            // add new attribute for storing
            storableAttributes.add(new StorableAttribute<String>(code, type) {
                @Override
                public String getValue() {
                    return ((OneLineItem) spinner.getSelectedItem()).getFirstLine();
                }

                @Override
                public boolean setAttribute(CmsElement element) {
                    // Without a key attribute the old value is "" and any non-null selection
                    // counts as a change. A stored value missing from the table counts as "-", so
                    // leaving the "-" entry selected is not a change. Choosing "-" clears the key;
                    // any other choice sets it by term.
                    KeyAttribute key = element.getKeyAttribute(code);
                    String value = "";
                    if (key != null) {
                        value = key.getValue();
                        if (keyTable.getPositionOfTerm(value) == -1) {
                            // selected entry will be "-", which is never part of the keytable
                            value = "-";
                        }
                    }
                    String selectedValue = getValue();
                    if (selectedValue != null && !value.equals(selectedValue)) {
                        if (selectedValue.equals("-")) {
                            key.clear();
                        } else {
                            key.setValueByTerm(selectedValue);
                        }
                        return true;
                    }
                    return false;
                }
            });

            // give the repeat spinner an id so it can be found later
            if (code.equals("repeat")) {
                repeatId = idGenerator.getNextId();
                spinner.setId(repeatId);
            }
        }
    }

    /**
     * Adds a spinner of related elements, loaded from the database for "responsible" (companies),
     * "locationgroup" and "icon". Any other relation code leaves relations null, so neither a
     * spinner nor a storable is added.
     */
    private void buildLayoutRelation(final String code, RelativeLayout layout, int labelId) {
        // create dropdown element for relations
        List<CmsElementSummary> relations = null;
        int layoutSelect;
        int layoutDropdown;
        int iconId = Settings.getIconForCode(code);
        if (code.equals("responsible")) {
            relations = DB.loadCompanies();
            layoutSelect = R.layout.icon_spinner_item;
            layoutDropdown = R.layout.simple_spinner_item;
        } else if (code.equals("locationgroup")) {
            relations = DB.loadLocationGroups();
            layoutSelect = R.layout.icon_spinner_item;
            layoutDropdown = R.layout.simple_spinner_item;
        } else if (code.equals("icon")) {
            relations = DB.loadIcons();
            // The icon relation uses image layouts for both the selected view and the dropdown.
            layoutSelect = R.layout.image_spinner_item;
            layoutDropdown = R.layout.image_spinner_item;
        } else {
            layoutSelect = R.layout.icon_spinner_item;
            layoutDropdown = R.layout.simple_spinner_item;
        }
        if (relations != null) {
            final Spinner spinner = new Spinner(getActivity());
            SpinnerAdapter adapter = new CmsListAdapter(getActivity(),
                    relations, layoutSelect, layoutDropdown,
                    new TwoLineIconItemWrapper<CmsElementSummary>(CmsElementSummary.class) {
                        @Override
                        public int getIcon(CmsElementSummary object, int pos) {
                            return iconId;
                        }

                        @Override
                        public String getBitmapPath(CmsElementSummary object, int pos) {
                            // Only the icon list shows element images, and position 0 never gets a
                            // bitmap path.
                            if (code.equals("icon") && pos > 0) {
                                return CmsUtils.getIconPath(object.getElement());
                            }
                            return null;
                        }

                        @Override
                        public long getId(CmsElementSummary object, int pos) {
                            // Adapter ids are the element ids; getValue and the preselection below
                            // rely on that.
                            return object.getId();
                        }
                    });
            spinner.setAdapter(adapter);

            Settings settings = Settings.getInstance(getActivity());
            if (!settings.canEditAttribute(elementtype, code, isChecklist)) {
                spinner.setEnabled(false);
            }

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, labelId);
            spinner.setLayoutParams(params);
            int selected = -1;
            // set original selection
            if (element != null) {
                RelationAttribute attribute = element.getRelationAttribute(code);
                if (attribute != null) {
                    // The first related element's id picks the preselected index through
                    // DB.getIndexById; an index of -1 leaves the spinner's default.
                    long id = attribute.getFirstElementId();
                    selected = DB.getIndexById(relations, id);
                }
            }
            // set listener
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    CmsListAdapter listAdapter = ((CmsListAdapter) spinner.getAdapter());
                    listAdapter.setSelectedItem(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            if (selected != -1) {
                spinner.setSelection(selected);
            }
            layout.addView(spinner);

            // add new attribute for storing
            storableAttributes.add(new StorableAttribute<Long>(code, type) {

                @Override
                public Long getValue() {
                    return ((CmsElementSummary) spinner.getSelectedItem()).getId();
                }

                @Override
                public boolean setAttribute(CmsElement element) {
                    // The comparison unboxes the selected Long, so it compares numbers; with no
                    // attribute, id stays -1. For example, if the element relates to 42 and 17 is
                    // selected, set(17) runs and true is returned. Selecting 42 again returns
                    // false, and a negative selected id clears the relation.
                    RelationAttribute attribute = element.getRelationAttribute(code);
                    long id = -1;
                    if (attribute != null) {
                        id = attribute.getFirstElementId();
                    }
                    Long selectedValue = getValue();
                    if (selectedValue != null && selectedValue != id) {
                        if (selectedValue < 0) {
                            attribute.clear();
                        } else {
                            attribute.set(selectedValue);
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Adds a labelled text field and registers its storable. A text passed in wins; otherwise the
     * element's value is used, or "" when the attribute has no value. Some codes also get their
     * edit text id recorded or a watcher feeding editTextMap.
     */
    private void buildLayoutText(final String code, RelativeLayout layout, String label,
                                 String text, IDGenerator idGenerator) {
        // test if we are editing and need to preload data
        if (text == null) {
            if (element != null) {
                CmsAttribute attribute = element.getAttribute(code);
                if (!attribute.hasValue()) {
                    text = "";
                } else {
                    text = attribute.getValue();
                }
            }
        }

        // create textinput layout
        String defaultText = text;
        // This id is set on the edit text inside the created layout and is used to find it right
        // below and, for barcode, measure and dimarea, later.
        int id = idGenerator.getNextId();
        TextInputLayout textInputLayout =
                LayoutUtils.createTextInputLayout(getActivity(), label, defaultText, id, type);
        final TextInputEditText editText = (TextInputEditText) textInputLayout.findViewById(id);

        Settings settings = Settings.getInstance(getActivity());
        if (!settings.canEditAttribute(elementtype, code, isChecklist)) {
            editText.setEnabled(false);
        }

        layout.addView(textInputLayout);

        // store textinputlayout to save values later
        storableAttributes.add(new StorableAttribute<String>(code, type) {

            @Override
            public String getValue() {
                return editText.getText().toString();
            }

            @Override
            public boolean setAttribute(CmsElement element) {
                // A missing value counts as "", so clearing an already empty attribute is not a
                // change. Any other difference is written as the new text.
                CmsAttribute attribute = element.getAttribute(getCode());
                String value = "";
                if (attribute.hasValue()) {
                    value = attribute.getValue();
                }
                String selectedValue = getValue();
                if (selectedValue != null
                        && !(selectedValue.isEmpty() && value.isEmpty())
                        && !value.equals(selectedValue)) {
                    element.setAttributeValue(getCode(), selectedValue);
                    return true;
                }
                return false;
            }

            // Only the title is required: it fails validation when empty, and createCmsElement
            // then stops.
            @Override
            public boolean validate() {
                String value = getValue();
                return !getCode().equals("title") || (value != null && !value.isEmpty());
            }
        });

        // check whether we have to save a reference to this particular attribute
        if (code.equals("barcode")) {
            barcodeId = id;
        } else if (code.equals("measure")) {
            measureId = id;
        } else if (code.equals("dimarea")) {
            areaId = id;
        } else if (code.equals("gps")) {
            // no reference needed for gps
        } else if (code.endsWith("number")) {
            // For prenumber and postnumber the extra id is remembered so buildLayout can find the
            // layout; any other *number code, such as "number" itself, only gets the id set.
            int numberId = idGenerator.getNextId();
            if (code.equals("prenumber")) {
                prenumberId = numberId;
            } else if (code.equals("postnumber")) {
                postnumberId = numberId;
            }
            // set id to textinputlayout, so we can grab it in buildlayouts
            textInputLayout.setId(numberId);
        } else {
            // put current value to map
            if (element != null) {
                editTextMap.put(code, element.getAttributeValue(code));
            } else if (template != null) {
                if (code.equals("repeatcount")) {
                    editTextMap.put(code, template.getAttributeValue("duedate"));
                } else {
                    editTextMap.put(code, template.getAttributeValue(code));
                }
            }

            // track changes, recalculate area for dimension attributes
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every edit updates the map, and dim* codes trigger an area recalculation.
                    // dimarea is not watched, so writing the area cannot trigger itself.
                    editTextMap.put(code, s.toString());
                    if (code.startsWith("dim")) {
                        calculateNewArea(code);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

    }

    /*
     * AREA CALCULATION
     */

    // calculate area with given attributes
    private void calculateNewArea(String changedCode) {
        // Looks up the area field in this fragment's view and returns quietly if the view, the
        // field or the changed code is missing. A change to dimwidth or dimheight tries width
        // times height first, then diameter; a change to any other dim code tries diameter first.
        // The area text is only replaced when one calculation returns non-null.
        View view = getView();
        if (view != null) {
            TextInputEditText areaEditText = (TextInputEditText) view.findViewById(areaId);
            if (areaEditText != null) {
                if (changedCode == null) return;
                // prefer the dimensions that were just changed
                String newArea;
                if (changedCode.equals("dimwidth") || changedCode.equals("dimheight")) {
                    newArea = MathUtils.calculateArea(editTextMap.get("dimwidth"), editTextMap.get("dimheight"));
                    if (newArea == null) {
                        newArea = MathUtils.calculateArea(editTextMap.get("dimdiameter"));
                    }
                } else {
                    newArea = MathUtils.calculateArea(editTextMap.get("dimdiameter"));
                    if (newArea == null) {
                        newArea = MathUtils.calculateArea(editTextMap.get("dimwidth"), editTextMap.get("dimheight"));
                    }
                }
                // if calculation successful, set new area value in textview
                if (newArea != null) {
                    areaEditText.setText(newArea);
                }
            }
        }
    }

    /*
     * TYPE SUPPORT METHODS
     */

    public static boolean canCmsAttributeBeDisplayed(int type) {
        // Lists the attribute types that get an input; TEXT, TEXTAREA, INTEGER and LONG all end up
        // as text fields.
        return  type == CmsAttribute.TEXT
                || type == CmsAttribute.TEXTAREA
                || type == CmsAttribute.DATE
                || type == CmsAttribute.KEY
                || type == CmsAttribute.RELATION
                || type == CmsAttribute.BOOLEAN
                || type == CmsAttribute.INTEGER
                || type == CmsAttribute.LONG;
    }

    /*
     * GET INFO FROM BUNDLE
     */

    private int getIntFromBundle(String id) {
        // Returns -1 when there are no arguments or the key is absent.
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getInt(id, -1);
        }
        return -1;
    }

    /**
     * Returns null when there are no arguments or the key is absent.
     */
    private String getStringFromBundle(String id) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getString(id, null);
        }
        return null;
    }

    /**
     * Runs on the background thread before the layout is built. Argument values only fill fields
     * that are still unset, so values restored from saved state win. An element already set
     * through setElement or restored is not reloaded.
     */
    private void loadElement() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (elementtype == null) {
                elementtype = bundle.getString("elementtype", null);
            }
            if (elementId == -1) {
                elementId = bundle.getLong("element_id", -1);
            }
            if (templateId == -1) {
                templateId = bundle.getLong("template_id", -1);
            }
            if (!isChecklist) {
                isChecklist = bundle.getBoolean("checklist", false);
            }
        }

        if (elementtype != null && element == null) {

            ThemisProject project = ThemisApplication.getInstance().getProject();

            if (elementId != -1) {
                // Loading by id marks the form as editing, which later stops due-date
                // recomputation on resume.
                element = CmsUtils.loadElement(elementId);
                isEdit = true;
            } else {
                // create new
                element = CmsUtils.createElement(elementtype);
                // The "is_building" argument only marks new elements; existing ones keep their
                // stored flag.
                boolean isBuilding = bundle.getBoolean("is_building", false);
                if (isBuilding) {
                    element.setAttributeValue("building", "true");
                }

                // apply template whilst creating
                if (templateId != -1) {
                    // The template is loaded for the project's current user and applied only for
                    // observations and locations, which both have matching template classes.
                    template = project.loadElement(templateId, project.getUser());
                    if (elementtype.equals("observation")) {
                        ((CmsObservationTemplate)template).applyTo(((CmsObservation) element));
                    } else if (elementtype.equals("location")) {
                        ((CmsLocationTemplate)template).applyTo(((CmsLocation) element));
                    }
                }
            }
        }
    }

    /**
     * Places the built layouts into the root container between a top spacer of the vertical margin
     * and a bottom spacer of the FAB height. Attributes in the configured input order come first,
     * then the rest in attributeLayouts order. lastDividerAdded and previousCode carry across both
     * loops, so dividers run on continuously.
     */
    private void onLayoutBuilt(View rootView) {

        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.container);

        // set body padding
        int padding = (int) getActivity().getResources().getDimension(R.dimen.activity_vertical_margin);
        LinearLayout paddingLayout = new LinearLayout(getActivity());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, padding);
        paddingLayout.setLayoutParams(params);
        container.addView(paddingLayout);

        boolean lastDividerAdded = false;
        String previousCode = null;

        List<String> installedAttributes = new ArrayList<>();

        // display attributes in the configured input order first
        if (elementtype.equals("location")) {
            // Other element types keep the empty list, so all their attributes appear in build
            // order.
            installedAttributes = Settings.getLocationInputOrder();
        } else if (elementtype.equals("observation")) {
            installedAttributes = Settings.getObservationInputOrder();
        }
        for (String code : installedAttributes) {
            LayoutTypeWrapper w = attributeLayouts.get(code);
            lastDividerAdded = addAttributeLayoutToContainer(w, lastDividerAdded, previousCode, container, idGenerator);
            previousCode = code;

        }

        // display other attributes as ordered by Themis
        for (Map.Entry<String, LayoutTypeWrapper> entry : attributeLayouts.entrySet()) {
            // Attributes already placed through the configured order are skipped here.
            if (!installedAttributes.contains(entry.getKey())) {
                lastDividerAdded =
                        addAttributeLayoutToContainer(entry.getValue(), lastDividerAdded, previousCode, container, idGenerator);
                previousCode = entry.getKey();
            }
        }

        // add padding to bottom because of FAB
        int bottomPadding = (int) getActivity().getResources().getDimension(R.dimen.fab_height);
        LinearLayout bottomPaddingLayout = new LinearLayout(getActivity());
        LayoutParams bottomParams = new LayoutParams(LayoutParams.MATCH_PARENT, bottomPadding);
        bottomPaddingLayout.setLayoutParams(bottomParams);
        container.addView(bottomPaddingLayout);
    }

    /*
     * REFRESH SELECTED DATE ON REPEAT CHANGE
     */

    private void setDateFromRepeat(SelectedDate dueDate) {
        // Recomputes the due date from the repeat spinner and the repeatcount text. It does
        // nothing unless all three are present: the count, the spinner and the picker. The count
        // must parse as an integer other than -1, and the selected term must map to a repeat id
        // other than -1. For example, count "3" with a term whose id is 5 calls
        // getDuedateFromRepeat(5, 3, false).
        String repeatAmount = editTextMap.get("repeatcount");
        // The spinner is looked up in the activity's view hierarchy by the id stored in repeatId.
        Spinner spinner = (Spinner) getActivity().findViewById(repeatId);
        if (repeatAmount != null && spinner != null && dueDate != null) {
            int textToNumberInt = -1;
            try {
                textToNumberInt = Integer.valueOf(repeatAmount);
            } catch (NumberFormatException ne) {
                // invalid repeat count, handled below
            }
            if (textToNumberInt == -1) {
                return;
            }

            long repeat = ThemisApplication.getInstance().getProject().getKeytable("repeat")
                    .getId(((OneLineItem) spinner.getSelectedItem()).getFirstLine());

            if (repeat == -1) {
                return;
            }

            // The element is used as a CmsObservation. A non-null result sets wasDateChanged and
            // pushes the date into the picker, which updates the button text through its listener.
            Date due = ((CmsObservation) this.element).getDuedateFromRepeat(repeat, textToNumberInt, false);
            if (due != null) {
                wasDateChanged = true;
                dueDate.setDatePickerButton(due);
            }
        }
    }

    public void updateDueDate() {
        // Triggered by the resubmission button and, for new elements, after the layout is built
        // and on later resumes.
        setDateFromRepeat(dueDate);
    }

    /**
     * Adds the measure text of the measure template with the given id to the measure field. An
     * empty field gets the text itself; otherwise it is appended on a new line, so "A" plus "B"
     * gives "A\nB". It does nothing when either id is -1 or the view, field, template or text is
     * missing.
     */
    public void addMeasure(long id) {
        if (measureId != -1 && id != -1) {
            View view = getView();
            if (view != null) {
                TextInputEditText measure = (TextInputEditText) view.findViewById(measureId);
                if (measure != null) {
                    CmsMeasureTemplate mt = (CmsMeasureTemplate) CmsUtils.loadElement(id);
                    if (mt != null) {
                        String msg = mt.getAttributeValue("measure");
                        if (msg != null) {
                            if (measure.getText().length() == 0) {
                                measure.setText(msg);
                            } else {
                                measure.append("\n" + msg);
                            }
                        }
                    }
                }
            }
        }
    }

    public T createCmsElement() {
        // Uses the form's own element, saves it and requires validation.
        return createCmsElement(null, true, true);
    }

    /*
     * OBSERVATION CREATION LOGIC
     */

    public T createCmsElement(T element, boolean save, boolean needsValidation) {

        if (element != null) {
            this.element = element;
        }

        boolean elementChanged = false;

        // perform attribute validation, set entered info in given object and remember whether anything changed
        for (StorableAttribute attribute : storableAttributes) {

            if (needsValidation && !attribute.validate()) {
                SnackbarUtils.isRequired(getActivity(), R.string.title);
                return null;
            }

            if (attribute.setAttribute(this.element)) {
                elementChanged = true;
            }
        }

        if (save && (!isChecklist || elementChanged)) {
            this.element.save();
        }

        return this.element;
    }

    public Map<String, LayoutTypeWrapper> getAttributeLayouts() {
        // Returns the live map, which is still null before the first successful build.
        return attributeLayouts;
    }

    public T getElement() {
        return element;
    }

    /*
     * RESTORE SAVED STATE
     */

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {

            isChecklist = savedInstanceState.getBoolean("checklist");
            layoutId = savedInstanceState.getInt("layout_id");

            TAG = savedInstanceState.getString("list_screen_tag");
            elementtype = savedInstanceState.getString("elementtype");
            elementId = savedInstanceState.getLong("element_id");
            templateId = savedInstanceState.getLong("template_id");

            dueDate = (SelectedDate) savedInstanceState.getParcelable("dueDate");
            dueDateButtonId = savedInstanceState.getInt("dueDateButton");
            if (dueDate != null) {
                // The restored picker gets a new listener. Any update not made by the user marks
                // the due date as changed, and every update writes its text into the view with
                // dueDateButtonId.
                dueDate.setListener((action, userChanged) -> {
                    if (!userChanged) {
                        wasDateChanged = true;
                    }
                    ((TextView)getView().findViewById(dueDateButtonId)).setText(action);
                });
            }

            barcodeId = savedInstanceState.getInt("barcodeId");
            measureId = savedInstanceState.getInt("measure_id");
            wasDateChanged = savedInstanceState.getBoolean("was_date_changed");

            type = savedInstanceState.getInt("type");

            String key = savedInstanceState.getString("element", null);
            // ParcelCoordinator is asked to remove each object under its key as it is taken back.
            if (key != null) {
                this.element = (T) ParcelCoordinator.getInstance().removeParcelCmsElement(key);
            }

            key = savedInstanceState.getString("template", null);
            if (key != null) {
                this.template = ParcelCoordinator.getInstance().removeParcelCmsElement(key);
            }

            key = savedInstanceState.getString("map", null);
            if (key != null) {
                editTextMap = ParcelCoordinator.getInstance().removeParcelMap(key);
            }

            key = savedInstanceState.getString("attributes", null);
            if (key != null) {
                storableAttributes = ParcelCoordinator.getInstance().removeParcelList(key);
            }

            key = savedInstanceState.getString("layouts", null);
            if (key != null) {
                attributeLayouts = (LinkedHashMap) ParcelCoordinator.getInstance().removeParcelMap(key);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflates the root layout and, when a project is open, loads the element off the main
        // thread before building the form on it. The order matters: buildLayout needs the loaded
        // element, onLayoutBuilt needs attributeLayouts, and the due-date update needs the repeat
        // spinner built. Exceptions in either phase are only logged, leaving the form empty or
        // partial.
        final View rootView = inflater.inflate(layoutId, container, false);

        if (ThemisApplication.getInstance().isProjectOpen()) {
            ThreadUtils.createObservable(
                    new ObservableCaller<Void>() {
                        @Override
                        public void runAsync(ObservableEmitter<Void> subscriber) {
                            try {
                                loadElement();
                            } catch (Exception e) {
                                LogUtils.addToLog(getClass().getName(), null, e);
                            }
                            subscriber.onComplete();
                        }

                        @Override
                        public void runSync() {
                            try {
                                buildLayout();
                                onLayoutBuilt(rootView);
                                updateDueDateAfterResume();
                            } catch (Exception e) {
                                LogUtils.addToLog(getClass().getName(), null, e);
                            }
                        }
                    });
        }

        // Retaining the instance keeps this fragment's fields across configuration changes of the
        // activity.
        setRetainInstance(true);

        // Marks that the next onResume directly follows creation; the layout callback already
        // updates the due date then.
        isCreating = true;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Later resumes recompute the due date, since repeat or count may have changed while the
        // fragment was paused.
        if (!isCreating) {
            updateDueDateAfterResume();
        }
        isCreating = false;
    }

    /**
     * Only new elements get their due date derived from repeat; an edited element keeps its stored
     * date.
     */
    public void updateDueDateAfterResume() {
        if (!isEdit) {
            updateDueDate();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("checklist", isChecklist);
        outState.putInt("layout_id", layoutId);


        outState.putString("list_screen_tag", TAG);
        outState.putString("elementtype", elementtype);
        outState.putLong("element_id", elementId);
        outState.putLong("template_id", templateId);
        outState.putParcelable("dueDate", dueDate);
        outState.putInt("type", type);
        outState.putInt("dueDateButton", dueDateButtonId);
        outState.putInt("barcodeId", barcodeId);
        outState.putInt("measure_id", measureId);
        outState.putBoolean("was_date_changed", wasDateChanged);

        String key;

        if (element != null) {
            key = element.toString();
            outState.putString("element", key);
            ParcelCoordinator.getInstance().putParcelCmsElement(key, element);
        }

        if (template != null) {
            key = template.toString();
            outState.putString("template", key);
            ParcelCoordinator.getInstance().putParcelCmsElement(key, template);
        }

        if (editTextMap != null) {
            key = "editTextMap" + editTextMap.toString();
            outState.putString("map", key);
            ParcelCoordinator.getInstance().putParcelMap(key, editTextMap);
        }

        if (storableAttributes != null) {
            key = storableAttributes.toString();
            outState.putString("attributes", key);
            ParcelCoordinator.getInstance().putParcelList(key, storableAttributes);
        }

        if (attributeLayouts != null) {
            key = "attributeLayouts" + attributeLayouts.toString();
            outState.putString("layouts", key);
            ParcelCoordinator.getInstance().putParcelMap(key, attributeLayouts);
        }
    }

    /**
     * Writes a scanned barcode into the barcode field found by barcodeId; null text is ignored.
     */
    public void setBarcodeValue(String text) {
        if (text != null) {
            TextInputEditText barcode = (TextInputEditText) getView().findViewById(barcodeId);
            if (barcode != null) {
                barcode.setText(text);
            }
        }
    }

    /**
     * Sets the element shown by the form and derives elementtype from its class; other classes
     * leave elementtype as it was. Because loadElement skips loading when an element is set, it
     * must be called before the view is created to take effect.
     */
    public void setElement(T element) {
        this.element = element;
        if (element instanceof CmsLocation) {
            elementtype = "location";
        } else if (element instanceof CmsObservation) {
            elementtype = "observation";
        }
    }

    /**
     * Must be set before onCreateView, which is where the layout is inflated.
     */
    public void setLayoutId(@LayoutRes int layoutId) {
        this.layoutId = layoutId;
    }
}

/*
 * Shows one CmsObservation read-only as stacked rows: type, title, status and due date.
 * onCreateView shows a loading dialog and hands work to ThreadUtils.createObservable: runAsync
 * calls loadElement, which loads the element and posts tint and floating button choices via
 * ThreadUtils.runOnMain, and runSync builds the rows into attributeLayouts and adds them to the
 * container. Fields, the element and the row map are written to the saved state; the two objects
 * travel through ParcelCoordinator under string keys.
 */
package at.grid.themisandroid.view.fragments.themis;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themisandroid.R;
import at.grid.themisandroid.controller.ParcelCoordinator;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.model.KeyTable;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.util.system.ObservableCaller;
import at.grid.themisandroid.util.system.ThreadUtils;
import at.grid.themisandroid.util.themis.CmsUtils;
import at.grid.themisandroid.util.view.DrawableUtils;
import at.grid.themisandroid.util.view.LayoutUtils;
import at.grid.themisandroid.view.activities.ChecklistActivity;
import at.grid.themisandroid.view.fragments.TagFragment;
import at.grid.themisandroid.view.wrappers.LayoutTypeWrapper;
import at.grid.util.Util;

import io.reactivex.ObservableEmitter;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChecklistDetailsScreen extends TagFragment{

	/**
	 * Returned by getFragmentTag and saved under "list_screen_tag", so a restored instance keeps
	 * the saved tag.
	 */
	private String TAG="cms_element_input_screen";

	// State variables
	private String elementtype=null;
	/**
	 * -1 means no id; loadElement loads nothing unless this differs from -1 and elementtype is
	 * set.
	 */
	private long elementId =-1;
	/**
	 * Only saved and restored; the tint in loadElement uses a local type read from the element.
	 */
	private int type;
	private String locationTitle;
	private String locationNumber;
	/**
	 * Next view id for a row; each row takes it and increments it, so the first row gets 1 and
	 * leaves 2.
	 */
	private int nextId=1;
	/**
	 * Remembered button choices, so the touch listener can restore them on release and they
	 * survive saved state.
	 */
	private boolean showNewFab=false;
	private boolean showDoneFab=false;

	// UI Elements
	private LinkedHashMap<String,LayoutTypeWrapper> attributeLayouts;
	private CmsObservation element;

	/**
	 * Create UI in the layout.
	 */

	private void buildLayout(){
		// If there is no element, do not draw anything
		if (element==null){
			// attributeLayouts is left as it is, null on a fresh instance, so onLayoutBuilt adds
			// no rows.
			return;
		}

		// initialize the map for attributes and their layouts
		attributeLayouts=new LinkedHashMap<>();

		// builds the static layout
		buildLayoutStatic();
	}

	private void buildLayoutStatic(){
		// Look up the term of the element type
		String elementTypeString=KeyTable.getKeyTable("type").getTerm(this.element.getKeyAttribute("type").getId());
		// A type id with no term in the "type" key table falls back to this label.
		if (elementTypeString==null){
			elementTypeString="Unknown type";
		}
		// Add item type
		buildLayoutText(elementTypeString,getString(R.string.type));

		// Add Title
		String title=this.locationNumber+"."+this.element.getAttributeValue("number")+" "+this.locationTitle+" - "+this.element.getAttributeValue("title");
		buildLayoutText(title,getString(R.string.title));

		// Add Status
		boolean isControlled=this.element.isControlledInCurrentEvent();
		boolean isDone=this.element.isDone();
		// Three states: not controlled, controlled, or controlled and done; the row background is
		// ok when controlled, danger otherwise, with white text.
		String statusString=getString(isControlled?(isDone?R.string.controlled_and_done:R.string.controlled):R.string.not_controlled);
		buildLayoutTextWithColor(statusString,getString(R.string.status),isControlled?ContextCompat.getColor(getActivity(),R.color.ok):
		                                                             ContextCompat.getColor(getActivity(),R.color.danger),ContextCompat.getColor(getActivity(),R.color.white));

		// Add DueDate
		Date elementDueDate=this.element.getDateAttribute("duedate").getDate();
		String dueDateString;
		int customColorTextID;
		// Stays null except in the overdue branch; a customColorTextID of -1 means a plain row.
		Integer overDueColorId=null;

		if (elementDueDate!=null){
			dueDateString=Util.formatDate(elementDueDate,Util.DATE_READ,ThemisApplication.getInstance().getTimeZone());
			String[] appointmentInformation=ThemisApplication.getInstance().getAppointmentInfo();
			// The comparison point is now shifted by applyPeriodToDate using entries 1 and 0 of
			// getAppointmentInfo; a non-numeric entry throws, runSync logs it and no rows are
			// added.
			Date dueDateToCompare=ThemisApplication.applyPeriodToDate(new Date(),Integer.parseInt(appointmentInformation[1]),Integer.parseInt(appointmentInformation[0]));

			// Coloured unless the element is done and is a defect or task; done checks and infos
			// still get due colouring.
			if (!this.element.isDone()||(!this.element.isOfType(CmsObservation.TYPE_DEFECT)&&!this.element.isOfType(CmsObservation.TYPE_TASK))){
				// After the comparison point means not due; between now and it means due (yellow);
				// anything else, including a date exactly equal to the comparison point, is
				// overdue (red, white text).
				if (elementDueDate.after(dueDateToCompare)){
					dueDateString+=" ("+getString(R.string.not_due)+")";
					customColorTextID=-1;
				}else if (elementDueDate.before(dueDateToCompare)&&elementDueDate.after(new Date())){
					customColorTextID=ContextCompat.getColor(getActivity(),R.color.yellow);
					dueDateString+=" ("+getString(R.string.due)+")";
				}else{
					customColorTextID=ContextCompat.getColor(getActivity(),R.color.red);
					dueDateString+=" ("+getString(R.string.over_due)+")";
					overDueColorId=ContextCompat.getColor(getActivity(),R.color.white);
				}
			}else{
				customColorTextID=-1;
			}
		}else{
			dueDateString=getString(R.string.no_duedate);
			customColorTextID=-1;
		}

		// Overdue rows use the four-argument variant for white text; due rows keep the primary
		// text colour.
		if (customColorTextID==-1){
			buildLayoutText(dueDateString,getString(R.string.duedate));
		}else if (overDueColorId!=null){
			buildLayoutTextWithColor(dueDateString,getString(R.string.duedate),customColorTextID,overDueColorId);
		}else{
			buildLayoutTextWithColor(dueDateString,getString(R.string.duedate),customColorTextID);
		}
	}

	/**
	 * The text view gets the same id that createRLwithTitle received for this row.
	 */
	private void buildLayoutText(String text,RelativeLayout parent,int id){
		TextView text_field=LayoutUtils.createTextView(getActivity(),text,id);
		parent.addView(text_field);
	}

	private void buildLayoutText(String text,String title){
		// nextId++ reserves the row id; nextId-1 reads that same id back.
		RelativeLayout rl=LayoutUtils.createRLwithTitle(getActivity(),this.nextId++,title);
		buildLayoutText(text,rl,this.nextId-1);
		this.attributeLayouts.put(title,new LayoutTypeWrapper(LayoutTypeWrapper.LayoutType.DIVIDER,rl));
	}

	private void buildLayoutTextWithColor(String text,int backgroundColor,int textColor,RelativeLayout parent,int id){
		// Top padding on the title and bottom padding on the text put space inside the coloured
		// background.
		int padding=(int)getActivity().getResources().getDimension(R.dimen.divider_padding);
		// The row id finds the title view; if none is found, only the content line is coloured.
		TextView tv_title=parent.findViewById(id);

		if (tv_title!=null){
			tv_title.setTextColor(textColor);
			tv_title.setPadding(0,padding,0,0);
		}
		TextView text_field=LayoutUtils.createTextView(getActivity(),text,-1);
		text_field.setTextColor(textColor);
		text_field.setPadding(0,0,0,padding);

		LinearLayout ll=new LinearLayout(getActivity());
		ll.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the content line under the title view.
		params.addRule(RelativeLayout.BELOW,id);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(params);

		// The background colour covers the whole row; title and text both use textColor.
		parent.setBackgroundColor(backgroundColor);

		ll.addView(text_field);
		parent.addView(ll);
	}

	/**
	 * Creates a colored text element for UI that has a TextView
	 * for Title and one for Text
	 * */
	private void buildLayoutTextWithColor(String text,String title,int contentColor){
		buildLayoutTextWithColor(text,title,contentColor,ContextCompat.getColor(getActivity(),R.color.textColorPrimary));
	}

	/**
	 * Creates a colored text element for UI that has a TextView
	 * for Title and one for Text
	 * */
	private void buildLayoutTextWithColor(String text,String title,int contentColor,int titleColor){
		RelativeLayout rl=LayoutUtils.createRLwithTitle(getActivity(),this.nextId++,title,titleColor);
		buildLayoutTextWithColor(text,contentColor,titleColor,rl,this.nextId-1);
		// The row type's addMargin() drives the divider margins in onLayoutBuilt.
		this.attributeLayouts.put(title,new LayoutTypeWrapper(LayoutTypeWrapper.LayoutType.DIVIDER_NO_MARGINS,rl));
	}

	/**
	 * loads the element given by the arguments and tints the activity by its type
	 */
	private void loadElement(){
		Bundle b=getArguments();
		// With no arguments the fields keep their defaults, so no element is loaded.
		if (b!=null){
			elementtype=b.getString("elementtype",null);
			elementId =b.getLong("element_id",-1);
			this.locationTitle=b.getString("location_title","No Title");
			this.locationNumber=b.getString("location_number","0");
		}

		if (elementtype!=null&&this.elementId!=-1){
			// Runs in runAsync, so the UI work below is posted to the main thread.
			this.element=(CmsObservation)CmsUtils.loadElement(this.elementId);
			ChecklistActivity activity=(ChecklistActivity)getActivity();
			// A detached fragment still loads the element but changes no tint or buttons.
			if (activity!=null){
				// Read before posting so the lambda captures a plain int.
				int type=(int)this.element.getKeyAttribute("type").getId();
				// Defects and tasks show the done button, checks the new button, infos neither;
				// any other type leaves the flags unchanged. The flags are written here on the
				// main thread, where the touch listener reads them.
				ThreadUtils.runOnMain(() -> {
					switch (type){
						case CmsObservation.TYPE_DEFECT:
							activity.setTintColor(R.color.defect_dark);
							DrawableUtils.changeActionBarColor(activity,R.color.defect);
							activity.showNewFab(false);
							showNewFab=false;
							activity.showDoneFab(true);
							showDoneFab=true;
							break;
						case CmsObservation.TYPE_CHECK:
							activity.setTintColor(R.color.check_dark);
							DrawableUtils.changeActionBarColor(activity,R.color.check);
							activity.showNewFab(true);
							showNewFab=true;
							activity.showDoneFab(false);
							showDoneFab=false;
							break;
						case CmsObservation.TYPE_TASK:
							activity.setTintColor(R.color.task_dark);
							DrawableUtils.changeActionBarColor(activity,R.color.task);
							activity.showNewFab(false);
							showNewFab=false;
							activity.showDoneFab(true);
							showDoneFab=true;
							break;
						case CmsObservation.TYPE_INFO:
							activity.setTintColor(R.color.info_dark);
							DrawableUtils.changeActionBarColor(activity,R.color.info);
							activity.showNewFab(false);
							showNewFab=false;
							activity.showDoneFab(false);
							showDoneFab=false;
					}
					// Receives the done-button flag chosen in the switch.
					activity.moveCheckedFab(showDoneFab);
				});
			}
		}
	}

	private void onLayoutBuilt(View view){

		LinearLayout parent=view.findViewById(R.id.container);
		// A divider goes before each row that follows one addViewToLL returned true for;
		// addMarginT0 carries the previous row's addMargin() as the divider's first margin flag.
		boolean firstItem=false;
		boolean addMarginT0=true;
		// A null map adds no rows, but the touch listener is still installed.
		if (this.attributeLayouts!=null)
		for (Map.Entry<String,LayoutTypeWrapper> attributeLayoutEntry:this.attributeLayouts.entrySet()){
			LayoutTypeWrapper ltw=attributeLayoutEntry.getValue();
			if (firstItem){
				LayoutUtils.addDividerToLL(getActivity(),parent,addMarginT0,ltw.getType().addMargin(),-1);
			}
			addMarginT0=ltw.getType().addMargin();
			firstItem=LayoutUtils.addViewToLL(ltw,parent);
		}
		// A press hides all three buttons and a release shows the checked button and restores the
		// other two from the flags; both return true. Other actions, such as a cancel, return
		// false and show nothing again.
		parent.setOnTouchListener((view1,motionEvent) -> {
			ChecklistActivity activity_=(ChecklistActivity)getActivity();
			if (activity_!=null){
				if (motionEvent.getAction()==MotionEvent.ACTION_DOWN){
					activity_.showCheckedFab(false);
					activity_.showDoneFab(false);
					activity_.showNewFab(false);
					return true;
				}else if (motionEvent.getAction()==MotionEvent.ACTION_UP){
					activity_.showCheckedFab(true);
					activity_.showDoneFab(showDoneFab);
					activity_.showNewFab(showNewFab);
					return true;
				}
			}
			return false;
		});
	}

	@Override
	public String getFragmentTag(){
		return this.TAG;
	}

	public CmsObservation getElement(){
		return element;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Reads back what onSaveInstanceState wrote; the element and row map are fetched from
		// ParcelCoordinator with the stored key strings.
		if (savedInstanceState!=null){
			this.TAG=savedInstanceState.getString("list_screen_tag");
			this.elementtype=savedInstanceState.getString("elementtype");
			this.elementId =savedInstanceState.getLong("element_id");
			this.type=savedInstanceState.getInt("type");
			this.locationTitle=savedInstanceState.getString("location_title");
			this.locationNumber=savedInstanceState.getString("location_number");
			this.showNewFab=savedInstanceState.getBoolean("show_new_fab");
			this.showDoneFab=savedInstanceState.getBoolean("show_done_fab");
			// load CMSelement
			String elementKey=savedInstanceState.getString("element",null);
			if (elementKey!=null) this.element=(CmsObservation)ParcelCoordinator.getInstance().removeParcelCmsElement(elementKey);
			// load Map of attribute Layouts
			String keyLayouts=savedInstanceState.getString("layouts",null);
			if (keyLayouts!=null)
				this.attributeLayouts=(LinkedHashMap<String,LayoutTypeWrapper>)ParcelCoordinator.getInstance().removeParcelMap(keyLayouts);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		final View view=inflater.inflate(R.layout.ll_container,container,false);
		// Hidden in runSync outside its try, so it closes even when building fails.
		ProjectController.getInstance().showLoadingDialogUI(R.string.loading_data);
		ThreadUtils.createObservable(new ObservableCaller<Void>(){
			@Override
			public void runAsync(ObservableEmitter<Void> e){
				try{
					loadElement();
				}catch (Exception ex){
					LogUtils.addToLog(getClass().getName(),null,ex);
				}
				e.onComplete();
			}

			@Override
			public void runSync(){
				try{
					buildLayout();
					onLayoutBuilt(view);
				}catch (Exception ex){
					LogUtils.addToLog(getClass().getName(),null,ex);
				}
				ProjectController.getInstance().hideLoadingDialogUI();
			}
		});
		// Keeps this instance and its fields across activity re-creation.
		setRetainInstance(true);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putString("list_screen_tag",this.TAG);
		outState.putString("elementtype",this.elementtype);
		outState.putLong("element_id",this.elementId);
		outState.putInt("type",this.type);
		outState.putString("location_title",this.locationTitle);
		outState.putString("location_number",this.locationNumber);
		outState.putBoolean("show_new_fab",showNewFab);
		outState.putBoolean("show_done_fab",showDoneFab);
		// store cmsElement in parcel
		if (this.element!=null){
			// The element's string form is the key in both the Bundle and ParcelCoordinator,
			// letting onActivityCreated fetch the same object back.
			String keyCmsElement=this.element.toString();
			outState.putString("element",keyCmsElement);
			ParcelCoordinator.getInstance().putParcelCmsElement(keyCmsElement,this.element);
		}
		if (this.attributeLayouts!=null){
			String keyLayouts=this.attributeLayouts.toString();
			outState.putString("layouts",keyLayouts);
			ParcelCoordinator.getInstance().putParcelMap(keyLayouts,this.attributeLayouts);
		}
	}

	public void setChecked(){
		// Requires a loaded element; unlike setDone it does not call save().
		this.element.setControlled();
	}

	public void setDone(){
		// Sets done and persists it with save(); the element must already be loaded.
		this.element.setDone(true);
		this.element.save();
	}
}

/*
 * Shows the files attached to one document as a list and opens a tapped file through
 * IntentUtils.viewDocument. start passes the document's id and title as extras. init runs once
 * ProjectOpenedActivity has reopened the project: it sets the toolbar title, then either takes the
 * list fragment back from the saved state or builds a new one that loads the files from DB by that
 * id. onSaveInstanceState stores the fragment under the tag that init looks it up by, so a
 * recreated screen reuses the fragment instead of building a second one.
 */
package at.grid.themisandroid.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import at.grid.cms.content.UploadItem;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themisandroid.R;
import at.grid.themisandroid.model.DB;
import at.grid.themisandroid.util.IntentUtils;
import at.grid.themisandroid.util.system.FragmentUtils;
import at.grid.themisandroid.view.adapters.CmsRecyclerViewScreenListener;
import at.grid.themisandroid.view.fragments.themis.CmsRecyclerViewScreen;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The files of a document (info); a tap opens a file in an app that can show it.
 */
public class UploadItemListActivity extends ProjectOpenedActivity {

    /**
     * The same tag is used to save, look up and place the fragment; changing only one of these
     * loses the restored list.
     */
    private static final String FRAGMENT_TAG = "fragment_list_items";

    private CmsRecyclerViewScreen<UploadItem> listItems;

    public static void start(Activity activity, CmsInfo info) {
        Intent intent = new Intent(activity, UploadItemListActivity.class);
        intent.putExtra("info_id", info.getId());
        intent.putExtra("element_title", info.getTitle());
        activity.startActivity(intent);
    }

    private void createListItemsScreen(long infoId) {
        List<UploadItem> items = Collections.synchronizedList(new ArrayList<>());
        listItems = CmsRecyclerViewScreen.create(this, items, new TwoLineIconItemWrapper<UploadItem>(UploadItem.class) {
            @Override
            protected int getIcon(UploadItem item, int index) {
                return R.drawable.ic_insert_drive_file_black_24dp;
            }
        }, new CmsRecyclerViewScreenListener<UploadItem>() {
            @Override
            public void onItemClick(int position) {
                IntentUtils.viewDocument(UploadItemListActivity.this, listItems.getData().get(position).getAbsolutePath());
            }

            @Override
            public List<UploadItem> onLoadData() {
                // A null from DB becomes an empty list, so the screen always gets a list to show.
                List<UploadItem> files = DB.getInfoFiles(infoId);
                return files != null ? files : new ArrayList<>();
            }
        }, false, null);
        listItems.updateEmptyItem(R.drawable.ic_file_document, R.string.nothing_to_show);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_fragment_with_toolbar;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getIntent().getStringExtra("element_title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a recreation the fragment saved by onSaveInstanceState is reused, and a new one is
        // built only when none came back; a missing info_id extra gives -1.
        if (savedInstanceState != null) {
            listItems = FragmentUtils.getFragmentByTag(this, savedInstanceState, FRAGMENT_TAG);
        }
        if (listItems == null) {
            createListItemsScreen(getIntent().getLongExtra("info_id", -1));
        }
        FragmentUtils.replaceFragment(listItems, this, FRAGMENT_TAG, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putFragment needs a fragment that is in the manager, so a fragment not yet added is left
        // out, and the next init builds a new one.
        if (listItems != null && listItems.isAdded()) {
            getSupportFragmentManager().putFragment(outState, FRAGMENT_TAG, listItems);
        }
    }
}

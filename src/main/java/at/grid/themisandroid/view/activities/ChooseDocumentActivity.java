/*
 * Lists the project's info documents and returns the tapped one as info_id with RESULT_OK, closing
 * at once; home with a single back-stack entry returns RESULT_CANCELED instead. The list fragment
 * is created once, restored by tag after recreation, and loads its rows through DB.loadInfos.
 */
package at.grid.themisandroid.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themisandroid.R;
import at.grid.themisandroid.model.DB;
import at.grid.themisandroid.util.system.FragmentUtils;
import at.grid.themisandroid.view.adapters.CmsRecyclerViewScreenListener;
import at.grid.themisandroid.view.fragments.themis.CmsRecyclerViewScreen;
import at.grid.themisandroid.view.wrappers.TwoLineIconItemWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unchecked"})
public class ChooseDocumentActivity extends ProjectOpenedActivity {
    // List fragment whose current data also resolves click positions to documents.
    private CmsRecyclerViewScreen<CmsInfo> listInfos;

    private void createListInfosScreen() {
        // Starts empty; the rows come from onLoadData.
        List<CmsInfo> documents = Collections.synchronizedList(new ArrayList<>());

        // Every row shows the same document icon, whatever the document.
        TwoLineIconItemWrapper wrapper = new TwoLineIconItemWrapper(CmsInfo.class) {
            protected int getDocumentIcon(CmsInfo obj, int imgIndex) {
                return R.drawable.ic_file_document;
            }

            @Override
            protected int getIcon(Object obj, int imgIndex) {
                return getDocumentIcon((CmsInfo) obj, imgIndex);
            }
        };

        listInfos = CmsRecyclerViewScreen.create(this, documents, wrapper, new CmsRecyclerViewScreenListener<CmsInfo>() {
            @Override
            public void onItemClick(int pos) {
                // pos indexes the fragment's current data, so the returned id matches the row that
                // was drawn.
                CmsInfo info = listInfos.getData().get(pos);

                Intent intent = new Intent();
                intent.putExtra("info_id", info.getId());
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public List<CmsInfo> onLoadData() {
                return DB.loadInfos();
            }
        }, false, null);

        // Icon and text shown when no documents load.
        listInfos.updateEmptyItem(R.drawable.ic_file_document, R.string.nothing_to_show);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_fragment_with_toolbar;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.title_activity_choose_document);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment saved under this tag is reused; a new one is built only if
        // it is not found.
        if (savedInstanceState != null) {
            listInfos = (CmsRecyclerViewScreen) FragmentUtils.getFragmentByTag(this, savedInstanceState, "fragment_list_documents");

            if (listInfos == null) {
                createListInfosScreen();
            }
        } else {
            createListInfosScreen();
        }

        FragmentUtils.replaceFragment(listInfos, this, "fragment_list_documents", true);
    }

    @Override
    public void onBackPressed() {
        // Popping a nested fragment also restores the activity title.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
            getSupportActionBar().setTitle(R.string.title_activity_choose_document);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item))
            return true;

        if (item.getItemId() == android.R.id.home) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStack();
                getSupportActionBar().setTitle(R.string.title_activity_choose_document);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an added fragment is saved, under the tag init reads back.
        if (listInfos != null && listInfos.isAdded())
            getSupportFragmentManager().putFragment(outState, "fragment_list_documents", listInfos);
    }
}

/*
 * Shows contacts in a grid whose column count follows the list's measured width, with data from a
 * ContactsLoader run through the fragment's LoaderManager. onCreateView builds the views and the
 * adapter. onActivityCreated starts loader 1 with the history flag from SyncRoot. onLoadFinished
 * hands the result to the adapter and the header text. reload shows the progress bar, empties the
 * list and restarts the same loader with fresh arguments, so it depends on the views and adapter
 * that onCreateView sets up.
 */
package alrolor.iou.core.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.SyncRoot;
import alrolor.iou.core.data.PersonItem;
import alrolor.iou.core.helpers.NumHelper;
import alrolor.iou.core.listadapters.ContactsRecAdapter;
import alrolor.iou.core.loaders.ContactsLoader;

public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<ContactsLoader.DataContainer>,
        IReloadableFragment {
    private RecyclerView.LayoutManager layoutManager;
    private ContactsRecAdapter adapter;
    private RecyclerView recyclerView;

    protected TextView tvTotal;
    protected ProgressBar progress;
    protected Resources res;

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        res = getResources();

        View vRoot = inflater.inflate(R.layout.frag_contactslist, container, false);
        tvTotal = (TextView) vRoot.findViewById(R.id.fdl_txt_total);
        progress = (ProgressBar) vRoot.findViewById(R.id.fdl_progress);

        // Starts with two columns until the layout listener below has a real width to work from.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        adapter = new ContactsRecAdapter(getActivity());

        this.recyclerView = (RecyclerView) vRoot.findViewById(R.id.fdl_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Adjusts the column count to the measured width (about 180dp per column)
        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Converts the measured pixel width to dp so the column rule holds across screen
                // densities.
                int w = NumHelper.pxToDp(recyclerView.getMeasuredWidth(), getActivity());
                // Worked example: 400dp gives 400 / 180.0 = 2.22, which rounds to 2, and 600dp
                // gives 3.33, which rounds to 3; anything under 90dp rounds to 0, which the next
                // line replaces with 2.
                int spanCount = (int) Math.round(w / 180.0);
                ((GridLayoutManager) layoutManager).setSpanCount(spanCount == 0 ? 2 : spanCount);
                layoutManager.requestLayout();

                // Before the first measure the width is 0, so the listener stays registered and
                // runs again on later layout passes; once a positive width has been applied it
                // removes itself.
                if (w > 0) IouApp.removeOnGlobalLayoutListener(recyclerView, this);
            }
        };
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        return vRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with id 1 if one is alive, for example after a
        // configuration change, so these arguments only matter when the loader is first created.
        getLoaderManager().initLoader(1, loaderArgs(), this);
    }

    @Override
    public void reload() {
        progress.setVisibility(View.VISIBLE);
        adapter.updateDataset(null);
        // restartLoader drops the old loader and builds a new one, so a history flag changed since
        // the last load takes effect here.
        getLoaderManager().restartLoader(1, loaderArgs() , this);
    }

    public void bindView(ContactsLoader.DataContainer data) {
        adapter.updateDataset(data.items);
        displayTotals(data);
    }

    /**
     * The header text depends on two things: history mode and whether the list is empty. For
     * example, outside history with three contacts it shows title_total, a space and
     * renderedTotals; an empty list shows a hint string instead.
     */
    public void displayTotals(ContactsLoader.DataContainer data) {
        if (SyncRoot.instance().viewHistory) {
            if (data.items.length == 0) {
                tvTotal.setText(R.string.pressmenuhistory);
            } else {
                tvTotal.setText(R.string.title_history);
            }
        } else {
            if (data.items.length == 0) {
                tvTotal.setText(R.string.pressmenu);
            } else {
                String totals = res.getString(R.string.title_total) + " ";
                totals += data.renderedTotals;

                tvTotal.setText(totals);
            }
        }
    }

    @Override
    public Loader<ContactsLoader.DataContainer> onCreateLoader(int i, Bundle bundle) {
        Log.d("LoaderCallbacks", "+++ ContactsFragment.onCreateLoader() called! +++");
        return new ContactsLoader(getActivity(), bundle);
    }

    @Override
    public void onLoadFinished(Loader<ContactsLoader.DataContainer> dataContainerLoader,
                               ContactsLoader.DataContainer data) {
        Log.d("LoaderCallbacks", "+++ ContactsFragment.onLoadFinished() called! +++ ");

        // A null result becomes an empty container, so that bindView and displayTotals can read
        // items.length safely and the header shows the empty-list hint.
        if (data == null) {
            data = new ContactsLoader.DataContainer();
            data.items = new PersonItem[0];
        }
        bindView(data);
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<ContactsLoader.DataContainer> dataContainerLoader) {
        Log.d("LoaderCallbacks", "+++ ContactsFragment.onLoaderReset() called! +++");
        // Gives the adapter an empty array rather than null once the loader's data is no longer
        // valid.
        adapter.updateDataset(new PersonItem[0]);
    }

    protected Bundle loaderArgs() {
        Bundle args = new Bundle();
        // The history flag is read at call time, so reload picks up a flag toggled in SyncRoot
        // since the last load.
        args.putBoolean(ContactsLoader.ARG_HISTORY, SyncRoot.instance().viewHistory);
        return args;
    }
}

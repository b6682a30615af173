/*
 * Lists debts in a single column for one side, "their" or "my", chosen by the argTheir argument;
 * the data comes from a DebtsLoader run through the fragment's own LoaderManager. The loader
 * arguments combine the history flag from SyncRoot, the side, and the sort settings from IouApp.
 * After each load the fragment fills the adapter, sets the header text and hides the progress bar.
 * On the their-side fragment only, it can then ask the host MainBase to run reoccurAndSync. reload
 * shows progress, empties the list and restarts the loader with freshly read arguments.
 */
package alrolor.iou.core.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.R;
import alrolor.iou.core.SyncRoot;
import alrolor.iou.core.activities.MainBase;
import alrolor.iou.core.listadapters.DebtsRecAdapter;
import alrolor.iou.core.loaders.DebtsLoader;

public class DebtsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<DebtsLoader.DataContainer>,
        IReloadableFragment {
    private DebtsRecAdapter adapter;
    protected TextView tvTotal;
    protected ProgressBar progress;
    protected Resources res;

    /**
     * Needs the arguments Bundle that newInstance sets; if the key is missing, the value defaults
     * to true, which means the their side.
     */
    protected boolean isTheir() { return getArguments().getBoolean("argTheir", true); }

    public static DebtsListFragment newInstance(boolean their) {
        DebtsListFragment result = new DebtsListFragment();

        Bundle args = new Bundle();
        args.putBoolean("argTheir", their);

        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        res = getResources();

        View vRoot = inflater.inflate(R.layout.frag_debtslist, container, false);
        tvTotal = (TextView) vRoot.findViewById(R.id.fdl_txt_total);
        progress = (ProgressBar) vRoot.findViewById(R.id.fdl_progress);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // The adapter takes the host as MainBase, so this fragment has to be hosted by a MainBase
        // activity or the cast fails.
        adapter = new DebtsRecAdapter((MainBase) getActivity());
        RecyclerView recyclerView = (RecyclerView) vRoot.findViewById(R.id.fdl_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        Log.d("IOU","onCreateView: " + (isTheir() ? "their" : "my"));

        return vRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 1 is scoped to this fragment's own LoaderManager, so a their instance and a my
        // instance do not share a loader.
        getLoaderManager().initLoader(1, loaderArgs(), this);
    }

    @Override
    public void reload() {
        progress.setVisibility(View.VISIBLE);
        adapter.updateDataset(null);
        getLoaderManager().restartLoader(1, loaderArgs() , this);
    }

    public void bindView(DebtsLoader.DataContainer data) {
        adapter.updateDataset(data.debts);
        displayTotals(data);
    }

    /**
     * Worked example: outside history with a non-empty list, the header reads title_total, a space
     * and renderedTotals. An empty list shows pressmenu, or pressmenuhistory in history mode.
     */
    public void displayTotals(DebtsLoader.DataContainer data) {
        boolean noDebts = data.debts.isEmpty();
        if (SyncRoot.instance().viewHistory) {
            if (noDebts) {
                tvTotal.setText(R.string.pressmenuhistory);
            } else {
                tvTotal.setText(R.string.title_history);
            }
        } else {
            if (noDebts) {
                tvTotal.setText(R.string.pressmenu);
            } else {
                String sTotals = res.getString(R.string.title_total) + " ";
                sTotals += data.renderedTotals;

                tvTotal.setText(sTotals);
            }
        }
    }

    /*
     * Loader callbacks.
     */
    @Override
    public Loader<DebtsLoader.DataContainer> onCreateLoader(int i, Bundle bundle) {
        Log.d("LoaderCallbacks", "+++ DebtsListFragment.onCreateLoader() called! +++");
        return new DebtsLoader(getActivity(), bundle);
    }

    @Override
    public void onLoadFinished(Loader<DebtsLoader.DataContainer> dataContainerLoader,
                               DebtsLoader.DataContainer data) {
        Log.d("LoaderCallbacks", "+++ DebtsListFragment.onLoadFinished() called! +++ "  + (isTheir() ? "their" : "my"));
        // A null result becomes an empty list, so that isEmpty in displayTotals works and the
        // empty-list hint appears.
        if (data == null) {
            data = new DebtsLoader.DataContainer();
            data.debts = new ArrayList<>();
        }
        bindView(data);
        progress.setVisibility(View.GONE);
        // Runs only in the their-side fragment, and only when SyncRoot asks for the deferred call.
        // The instanceof check is also false when the fragment is detached and getActivity returns
        // null.
        if (SyncRoot.instance().delayReoccurAndSync
                && isTheir()
                && getActivity() instanceof MainBase) {
            Log.d("asynctask", "Call to MainBase.reoccurAndSync() from fragment");
            ((MainBase)getActivity()).reoccurAndSync();
        }
    }

    @Override
    public void onLoaderReset(Loader<DebtsLoader.DataContainer> dataContainerLoader) {
        Log.d("LoaderCallbacks", "+++ DebtsListFragment.onLoaderReset() called! +++");
        // Resets to an empty list rather than null once the loader's data is no longer valid.
        adapter.updateDataset(new ArrayList<>());
    }

    /**
     * Sets options from preferences used by the loader.
     */
    protected Bundle loaderArgs() {
        Bundle args = new Bundle();
        args.putBoolean(DebtsLoader.ARG_HISTORY, SyncRoot.instance().viewHistory);
        args.putBoolean(DebtsLoader.ARG_THEIR, isTheir());
        // The sort settings are read at call time, so a reload applies any change to the due,
        // amount or descending order.
        args.putBoolean(DebtsLoader.ARG_ORDER_BY_DUE
                , IouApp.getSettings().orderDebtsDue());
        args.putBoolean(DebtsLoader.ARG_ORDER_BY_AMOUNT
                , IouApp.getSettings().orderDebtsAmount());
        args.putBoolean(DebtsLoader.ARG_ORDER_DESC
                , IouApp.getSettings().orderDebtsDesc());
        return args;
    }
}

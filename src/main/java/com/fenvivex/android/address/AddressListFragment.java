/*
 * Shows the stored addresses in a list, loading them off the main thread with a CursorLoader and
 * handing the resulting cursor to a cursor adapter. The adapter is created in onCreate with no
 * cursor, attached in onActivityCreated, and given a new cursor each time the loader delivers or
 * resets. When there are no rows, an inflated empty view is shown instead, and tapping its add
 * link opens AddAddressActivity.
 */
package com.fenvivex.android.address;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivex.android.R;
import com.fenvivex.general.Common;
import com.fenvivex.localstorage.DataProvider;

public class AddressListFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private AddressListCursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with no cursor, so the list stays empty until onLoadFinished swaps one in.
        adapter = new AddressListCursorAdapter(getActivity(), null, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Loader id 0 ties this loader to the callbacks below; initLoader reuses an existing
        // loader with the same id instead of starting a new query.
        getLoaderManager().initLoader(0, null, this);

        ListView lv = getListView();
        lv.setDividerHeight(1);
        lv.setBackgroundResource(R.color.white);
        lv.setFastScrollEnabled(true);
        lv.setSelector(android.R.color.transparent);
        lv.setHorizontalScrollBarEnabled(false);
        lv.setVerticalScrollBarEnabled(false);

        // The view is inflated with no root, so it is added to the list's parent before
        // setEmptyView, because ListView only toggles the empty view's visibility and never adds
        // it to the layout.
        View view = getLayoutInflater(savedInstanceState).inflate(R.layout.empty_view_address, null);
        TextView textView0 = (TextView) view.findViewById(R.id.tv0);
        Common.setFontStyle("fonts/OpenSans_Regular.ttf", getActivity().getAssets(), textView0);
        TextView textView = (TextView) view.findViewById(R.id.empty_view_add_address);
        Common.setFontStyle("fonts/OpenSans_Semibold.ttf", getActivity().getAssets(), textView);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        AddAddressActivity.class);
                startActivity(intent);
            }
        });
        ((ViewGroup) lv.getParent()).addView(view);
        lv.setEmptyView(view);

        setListAdapter(adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Asks the provider only for rows whose visibleaddress column equals "1", with no sort
        // order; the "_id" column is what a CursorAdapter needs to identify rows.
        return new CursorLoader(getActivity(),
                DataProvider.URI_ADDRESSES, new String[]{
                "_id",
                "jsonaddress"},
                "visibleaddress=? ",
                new String[]{String.valueOf(1)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor so it never reads a cursor the loader is
        // about to close.
        adapter.swapCursor(null);
    }
}

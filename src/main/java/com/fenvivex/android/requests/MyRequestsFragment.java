/*
 * Lists the current user's requests, starting with an empty adapter and a custom empty view that
 * shows a spinner until the first reply. refreshData runs when the list is set up and again on
 * every resume. MyRequestsActivity also calls onSuccessfulOrderResponse after its own refresh, and
 * that method swaps in a new adapter over the received list and keeps the list for item-click
 * tracking. A failed call, a null reply or an empty list leaves a waiting message in the empty
 * view.
 */
package com.fenvivex.android.requests;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivex.android.R;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.Request;
import com.fenvivex.android.model.RequestResponse;
import com.fenvivex.android.model.User;
import com.fenvivex.android.rest.NetworkConnectionDetector;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyRequestsFragment extends ListFragment
{

	ArrayList<Request> request = new ArrayList<Request>();
	private MyRequestsCursorAdapter adapter = null;

	TextView emptyText = null;
	ProgressBar progress = null;

	ListView lv = null;

	/**
	 * Same list that the current adapter shows, so a click position indexes the clicked request;
	 * null until the first reply is bound.
	 */
	ArrayList<Request> requestList = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		adapter = new MyRequestsCursorAdapter(getActivity(), R.layout.row_requests_list, request);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);
		lv = getListView();
		lv.setDividerHeight(1);
		lv.setBackgroundResource(R.color.white);
		lv.setFastScrollEnabled(true);

		lv.setSelector(android.R.color.transparent);
		lv.setHorizontalScrollBarEnabled(false);
		lv.setVerticalScrollBarEnabled(false);

		// The empty view has to be added to the list's parent before setEmptyView, because the
		// list only toggles its visibility and does not place it in the layout.
		View emptyView = (getLayoutInflater(savedInstanceState)).inflate(R.layout.empty_view_request, null);
		emptyText = (TextView) emptyView.findViewById(R.id.tv0);

		progress = (ProgressBar) emptyView.findViewById(R.id.loader);
		progress.setVisibility(View.VISIBLE);
		emptyText.setText("");

		Common.setFontStyle("fonts/OpenSans_Regular.ttf", getActivity().getAssets(), emptyText);

		ViewGroup viewGroup = (ViewGroup) lv.getParent();
		viewGroup.addView(emptyView);
		lv.setEmptyView(emptyView);

		setListAdapter(adapter);
		// Since onResume also calls refreshData, the first display sends the request twice.
		refreshData();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				try
				{
					JSONObject props = Common.getMixPanelJsonObject(getActivity());
						// Rows exist only after a reply is bound, so requestList is set by then;
						// any error here only skips the tracking event.
						props.put("#requestId", "" + requestList.get(position).getId());
						props.put("#status", "" + requestList.get(position).getStatus());
						props.put("#subject", "" + requestList.get(position).getTitle());
						((MixpanelActivity)getActivity()).track("My_Requests_Entry_Tapped", props);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		refreshData();
	}

	private void refreshData()
	{

		if (NetworkConnectionDetector.isConnected(getActivity()))
		{
			User user = TTApp.getCurrentUser();

			// Without a user nothing is fetched, and the spinner keeps showing.
			if (user != null)
			{
				TTApp.getRestClient().getFinkeService().getUserRequests(user.getId(), new Callback<RequestResponse>()
				{

					@Override
					public void success(RequestResponse response, Response response2)
					{

						progress.setVisibility(View.GONE);

						if (response != null)
						{
							Log.e("frag", "onSuccessfulOrderResponse " + response.getCode());
							onSuccessfulOrderResponse(response.getData());
						}
						else
						{
							emptyText.setText("Waiting for a request from you.");
						}

					}

					@Override
					public void failure(RetrofitError error)
					{

						progress.setVisibility(View.GONE);

						emptyText.setText("Waiting for a request from you.");
						Log.e("frag", "failure " + error.getMessage());
						error.printStackTrace();
					}
				});
			}
		}
		else
		{
			Common.showNoInternetError(getActivity());
		}
	}

	public void onSuccessfulOrderResponse(ArrayList<Request> request)
	{
		// A detached fragment has no activity to build the adapter with, so late replies are
		// dropped.
		if (getActivity() != null)
		{

			// A response without a data list is shown as an empty one.
			if (request == null)
				request = new ArrayList<Request>();
			this.requestList = request;

			Log.e("frag", "onSuccessfulOrderResponse " + request.size());
			// A fresh adapter replaces the one set in onActivityCreated instead of updating the
			// first list.
			adapter = new MyRequestsCursorAdapter(getActivity(), R.layout.row_requests_list, request);
			lv.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			if (request != null)
			{
				// The empty view appears because the adapter has no rows; only its text is set
				// here.
				if (request.size() == 0)
				{
					emptyText.setText("Waiting for a request from you.");
				}
			}
		}
	}
}

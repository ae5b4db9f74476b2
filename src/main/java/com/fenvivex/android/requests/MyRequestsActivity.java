/*
 * Shows the signed-in user's requests screen: it fills a custom action bar, and its back and
 * refresh icons share one click listener. Back logs an analytics event and then leaves the screen.
 * Refresh logs an event, checks connectivity, blocks the screen with a progress dialog and fetches
 * the current user's requests through the REST client. A successful reply is handed to the list
 * fragment found by id R.id.list, which rebuilds its list, and the dialog is dismissed on both
 * success and failure.
 */
package com.fenvivex.android.requests;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvivex.android.R;
import com.fenvivex.android.app.TTApp;
import com.fenvivex.android.model.RequestResponse;
import com.fenvivex.android.rest.NetworkConnectionDetector;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyRequestsActivity extends MixpanelActivity
{
	private ImageView actionBack;

	private ImageView actionRefresh;

	private TextView actionTitle;

	/**
	 * Created anew on each refresh and dismissed from the request callbacks; it is not cancelable,
	 * so the screen stays blocked until one of those callbacks runs.
	 */
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setMixpanelName("My Requests Screen");

		setContentView(R.layout.activity_requests_list);

		actionBack = (ImageView) findViewById(R.id.action_left_icon);

		actionRefresh = (ImageView) findViewById(R.id.action_right_icon);

		actionTitle = (TextView) findViewById(R.id.action_title);

		actionRefresh.setImageResource(R.drawable.ic_refresh_grey600_48dp);

		actionBack.setImageResource(R.drawable.ic_arrow_back_grey600_24dp);

		actionTitle.setText("My Requests");

		Common.setFontStyle("fonts/OpenSans_Semibold.ttf", getAssets(), actionTitle);

		actionBack.setOnClickListener(onClickListener);

		actionRefresh.setOnClickListener(onClickListener);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{

			switch (v.getId())
			{

				case R.id.action_left_icon:

					// Tracking errors are caught here so that a failed analytics call does not
					// stop the back navigation below.
					try
					{

						JSONObject props = Common.getMixPanelJsonObject(MyRequestsActivity.this);
							track("My_Requests_Back_Key_Pressed", props);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					onBackPressed();
					break;

				case R.id.action_right_icon:

					refreshRequests();
					break;

				default:
					Log.d("TTApp", "Running in default. #MyRequestsActivity");
					break;

			}
		}
	};

	private void refreshRequests()
	{

		try
		{

			JSONObject props = Common.getMixPanelJsonObject(MyRequestsActivity.this);
			track("My_Requests_Refresh_Button_Tapped", props);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (NetworkConnectionDetector.isConnected(this))
		{

			mDialog = new ProgressDialog(this);
			mDialog.setMessage("Refreshing..");
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
			mDialog.show();

			// The reply arrives asynchronously in one of the two callbacks, and each one checks
			// that the dialog is still showing before dismissing it.
			TTApp.getRestClient().getFinkeService().getUserRequests(TTApp.getCurrentUser().getId(), new Callback<RequestResponse>()
			{
				@Override
				public void success(RequestResponse response, Response response2)
				{

					if (mDialog != null && mDialog.isShowing())
						mDialog.dismiss();

					if (response != null)
					{
						// Pushes the fresh list into the fragment laid out in this activity, which
						// then replaces its adapter; a null reply only closes the dialog.
						MyRequestsFragment frag = (MyRequestsFragment) getSupportFragmentManager().findFragmentById(R.id.list);
						frag.onSuccessfulOrderResponse(response.getData());
					}
				}

				@Override
				public void failure(RetrofitError error)
				{
					error.printStackTrace();

					if (mDialog != null && mDialog.isShowing())
						mDialog.dismiss();
				}

			});

		}
		else
		{
			Toast.makeText(this, "Please connect to the internet.", Toast.LENGTH_LONG).show();
		}

	}
}

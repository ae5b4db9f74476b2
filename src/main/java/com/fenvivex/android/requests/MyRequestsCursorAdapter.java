/*
 * Binds each Request to a recycled row of row_requests_list, reusing a ViewHolder kept in the
 * row's tag so that view lookups and font setup run only when a row is first inflated. Each row
 * shows the title, a price label derived from the charges, the start date joined to the delivery
 * time, and a display word for the status.
 */
package com.fenvivex.android.requests;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvivex.android.R;
import com.fenvivex.android.model.Request;
import com.fenvivex.general.Common;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class MyRequestsCursorAdapter extends ArrayAdapter<Request> {

	ArrayList<Request> requests = null;

	/**
	 * The pattern "#" prints whole numbers only, so a charge of 149.6 shows as "Rs.150".
	 */
	private DecimalFormat dec = new DecimalFormat("#");
	
	private Context context;
	
	private DateFormat timeFormat;

	public MyRequestsCursorAdapter(Context mContext, int textViewResourceId, ArrayList<Request> items) {
		super(mContext, textViewResourceId, items);
		Log.e("adapter", "view - " + items.size());
		// Month abbreviation and day, such as "Mar 5", in the device's time zone and default
		// locale.
		timeFormat = new SimpleDateFormat("MMM d");
		timeFormat.setTimeZone(TimeZone.getDefault());
		context = mContext;
		requests = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_requests_list, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Log.e("adapter", "view" + position);
		Request request = getItem(position);
		if (request != null) {

			viewHolder.subject.setText("" + request.getTitle());
			
			// A negative charge means the price is not set yet; the three checks cover the
			// negative, zero and positive cases.
			if(request.getCharges() < 0.0)
			{
				viewHolder.payableAmount.setText("TBD");
			}
			
			if(request.getCharges() == 0.0)
			{
				viewHolder.payableAmount.setText("FREE");
			}

			if(request.getCharges() > 0.0)
			{
				viewHolder.payableAmount.setText("Rs." + dec.format(request.getCharges()));
			}

			// The start time is read as epoch milliseconds, so a row might read "Mar 5 - "
			// followed by the delivery time exactly as given.
			viewHolder.scheduledTime.setText(timeFormat.format(new Date(request.getStartTime())) + " - " + request.getDeliveryTime());

			// Known statuses are matched ignoring case and given display names; any other status
			// is shown lowercased as received.
			if ("closed".equalsIgnoreCase(request.getStatus())) {

				viewHolder.status.setText("Completed");

			} else if ("pickedup".equalsIgnoreCase(request.getStatus())) {

				viewHolder.status.setText("Enroute");

			} else if ("new".equalsIgnoreCase(request.getStatus())) {

				viewHolder.status.setText("Confirmed");

			} else {
				viewHolder.status.setText("" + request.getStatus().toLowerCase());
			}

			// The Request is stored on each bound view so that code holding only the view can
			// reach its data.
			viewHolder.subject.setTag(request);

			viewHolder.status.setTag(request);

			viewHolder.payableAmount.setTag(request);

		}
		return convertView;
	}

	private class ViewHolder {

		private TextView payableAmountLabel;
		private TextView subject;
		private TextView payableAmount;
		private TextView status;
		private TextView scheduledTime;
		
		public ViewHolder(View v)
		{
			subject = (TextView) v.findViewById(R.id.row_order_subject);
			payableAmount = (TextView) v.findViewById(R.id.row_payable_amount);
			status = (TextView) v.findViewById(R.id.row_order_status);
			scheduledTime = (TextView) v.findViewById(R.id.row_scheduled_time);
			payableAmountLabel = (TextView) v.findViewById(R.id.row_payable_amount_label);

			Common.setFontStyle("fonts/OpenSans_Regular.ttf", context.getAssets(), payableAmountLabel);

			Common.setFontStyle("fonts/OpenSans_Semibold.ttf", context.getAssets(), subject, status, payableAmount,
					scheduledTime);
		}
	}
}

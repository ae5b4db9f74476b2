/*
 * Binds rows of a cursor over locally stored addresses to the row_address_list layout. Each row's
 * jsonaddress column is parsed into an Address to fill name, street, phone and a Home/Work/Other
 * label. newView inflates a row once and caches its views in a ViewHolder tag, which bindView
 * reuses. A row's delete icon opens DeleteAddressDialog with the address id, and the hosting
 * activity handles that dialog's result. A row's edit icon opens AddAddressActivity in edit mode
 * with the address JSON.
 */
package com.fenvivex.android.address;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvivex.android.R;
import com.fenvivex.android.model.Address;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;
import com.fenvivex.localstorage.Database;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import retrofit.converter.ConversionException;

public class AddressListCursorAdapter extends CursorAdapter {

    private SimpleDateFormat date;
    private Activity activity;
    private Database db;
    private FragmentManager fm;
    private boolean isFromOrder;
    private String SCREEN_TITLE = "Address List Screen";
    /**
     * activity must be an ActionBarActivity, which supplies the fragment manager for the delete
     * dialog. It must also be a MixpanelActivity for tracking.
     */
    public AddressListCursorAdapter(Activity activity, Cursor c, boolean autoRequery) {
        super(activity, c, autoRequery);
        this.activity = activity;
        date = new SimpleDateFormat("MMM dd, yyyy",Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("IST"));
        db = new Database(activity);
        // The cast requires the activity to be an ActionBarActivity. Its fragment manager is
        // fetched once and reused for every row's delete dialog.
        fm = ((ActionBarActivity)activity).getSupportFragmentManager();

    }
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Every row view comes from newView, which sets this tag to a ViewHolder.
        final ViewHolder holder = (ViewHolder)view.getTag();

        // Each row stores the whole address as JSON in the jsonaddress column, looked up by name
        // on every bind.
        String jsonAddress = cursor.getString(cursor.getColumnIndex("jsonaddress"));
        final Address address;
        Address address1 = null;
        try {
            address1 = Address.fromJson(jsonAddress);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ConversionException e) {
            e.printStackTrace();
        }
        // Copied into a final variable so the edit listener below can capture it.
        address = address1;

        holder.name.setText(address.getName());
        String addressString = address.getAddress();
        // The delete listener reads the id back from this tag, so the tag must be set on every
        // bind.
        holder.address.setTag(address.getId());
        Log.d("dify",addressString+": Addresses in AddressListCursorAdapter.java");
        if(addressString!=null)
        holder.address.setText(addressString);
        holder.mobile.setText(""+address.getPhone());
        // Uses the same numbers as the edit form's radio buttons: 0 is Home, 1 is Work and any
        // other value is Other.
        if(address.getType()==0){
            holder.type.setText("Home");
        }
        else if(address.getType()==1){
            holder.type.setText("Work");
        }
        else{
            holder.type.setText("Other");
        }
        // Listeners are replaced on every bind, so a recycled row always acts on the address it
        // currently shows.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = new DeleteAddressDialog();
                Bundle bundle = new Bundle();
                // The long id from the tag is converted to int through its string form and passed
                // in the dialog arguments under "id".
                bundle.putInt("id", Integer.parseInt(holder.address.getTag().toString()));
                dialog.setArguments(bundle);
                dialog.show(fm, "DeleteAddressDailogFragment");
                try {
                    JSONObject properties = Common.getMixPanelJsonObject(activity);
                    ((MixpanelActivity) activity).track("Delete_Address_Selected",properties);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "address" JSON and fromAct "EditAddress" extras are exactly what
                // AddAddressFragment checks to switch to edit mode and prefill the form.
                Intent intent = new Intent(activity, AddAddressActivity.class);
                try {
                    String jsonAddress = address.toJson();
                    intent.putExtra("address",jsonAddress);
                    intent.putExtra("fromAct","EditAddress");
                    activity.startActivity(intent);
                    Common.startActivityAnimation(activity);
                    try {
                        JSONObject properties = Common.getMixPanelJsonObject(activity);
                        ((MixpanelActivity) activity).track("Edit_Address_Selected",properties);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates with the activity passed to the constructor rather than the context argument.
        View v = LayoutInflater.from(activity).inflate(R.layout.row_address_list, parent, false);
        ViewHolder h = new ViewHolder(v);
        v.setTag(h);
        return v;
    }

    /**
     * Holds one row's views so bindView avoids repeated lookups. Fonts are applied once, when the
     * row is first created.
     */
    private class ViewHolder{
        private TextView name,address,mobile,type;
        private ImageView delete,edit;

        public ViewHolder(View v){
            name = (TextView)v.findViewById(R.id.row_address_name);
            address = (TextView)v.findViewById(R.id.row_address_address);
            mobile = (TextView)v.findViewById(R.id.row_address_mobile);
            type = (TextView)v.findViewById(R.id.row_address_type);
            delete = (ImageView) v.findViewById(R.id.row_address_delete);
            edit = (ImageView) v.findViewById(R.id.row_address_edit);
            Common.setFontStyle("fonts/OpenSans_Regular.ttf",activity.getAssets(),address,mobile,type);
            Common.setFontStyle("fonts/OpenSans_Semibold.ttf",activity.getAssets(),name);

        }
    }
}

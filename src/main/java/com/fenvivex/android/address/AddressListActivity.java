/*
 * Shows the saved-addresses screen, with a toolbar back icon and an add button that opens
 * AddAddressActivity. On creation it logs an opened event carrying the local database's address
 * count. As the delete dialog's listener, it removes a confirmed address from the local database,
 * then starts BudIntentService with networkCode 110 and that address id. When no addresses remain,
 * it replaces itself with the add screen.
 */
package com.fenvivex.android.address;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvivex.android.R;
import com.fenvivex.customviews.MixpanelActivity;
import com.fenvivex.general.Common;
import com.fenvivex.localstorage.AccountManager;
import com.fenvivex.localstorage.Database;
import com.fenvivex.services.BudIntentService;

import org.json.JSONObject;

public class AddressListActivity extends MixpanelActivity implements DeleteAddressDialog.DeleteDialogListener{

    private ImageView actionBack;
    private TextView actionTitle;
    private LinearLayout addAddress;
    private AccountManager accountManager;
    private Database db;
    private boolean isFromOrder;
    private String SCREEN_TITLE = "Address List Screen";
    /**
     * One click handler serves both the back icon and the add-address row; other ids only log.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.action_left_icon:{
                    onBackPressed();
                }
                break;
                case R.id.addAddressButton:
                    startActivity(new Intent(AddressListActivity.this, AddAddressActivity.class));
                    // Runs the app's screen transition right after the add screen is started.
                    Common.startActivityAnimation(AddressListActivity.this);

                    break;

                default:
                    Log.d("TTApp","Running in default. #AddressListActivity");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMixpanelName("My Addresses Screen");
        setContentView(R.layout.activity_address_list);
        actionBack = (ImageView) findViewById(R.id.action_left_icon);
        actionTitle = (TextView) findViewById(R.id.action_title);
        addAddress = (LinearLayout) findViewById(R.id.addAddressButton);
        accountManager = new AccountManager(getApplicationContext());
        db = new Database(getApplicationContext());
        actionBack.setImageResource(R.drawable.ic_arrow_back_grey600_24dp);
        if(accountManager.getAddressCount()>1)
            actionTitle.setText("Addresses");
        else actionTitle.setText("Addresses");
        Common.setFontStyle("fonts/OpenSans_Semibold.ttf", getAssets(), actionTitle);
        actionBack.setOnClickListener(onClickListener);
        addAddress.setOnClickListener(onClickListener);

        // Tracking is best effort: a failure building the properties or reading the count is
        // printed, and the screen still opens.
        try {
            JSONObject properties = Common.getMixPanelJsonObject(this);
            properties.put(SCREEN_TITLE+": Address Count",db.getAddressesCount());
            track(SCREEN_TITLE+": Opened",properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, e.g. after the add or edit screen closes,
        // re-reading the count from the account manager.
        if(!isFromOrder) {
            Log.e("add list act", "add count - " + accountManager.getAddressCount());
            if (accountManager.getAddressCount() > 1)
                actionTitle.setText("Addresses");
            else actionTitle.setText("Addresses");
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog,int id) {
        // Receives the id that the row adapter put into the dialog's arguments. The local row goes
        // first, then the service is started with code 110 and the same id.
        db.deleteAddress(id);
        Intent intent = new Intent(this,BudIntentService.class);
        intent.putExtra("networkCode", 110);
        intent.putExtra("addressId",id);
        startService(intent);
        // The count is read again after the deletion. With 0 left, the add screen opens and this
        // activity finishes; after the first new save, AddAddressActivity's onFinish opens the
        // list again.
        if(!isFromOrder) {
            if (db.getAddressesCount() > 1)
                actionTitle.setText("Addresses");
            else if (db.getAddressesCount() == 1)
                actionTitle.setText("Addresses");
            else {
                Intent intent2 = new Intent(this, AddAddressActivity.class);
                startActivity(intent2);
                finish();
            }
        }
    }

    /**
     * Cancelling the dialog leaves everything unchanged.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }
}

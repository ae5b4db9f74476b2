/*
 * Hosts the address form fragment. A back press hides the fragment's keyboard and logs an event.
 * When the fragment reports completion through onFinish, it opens the address list and finishes
 * itself, so this screen does not stay on the back stack.
 */
package com.fenvivex.android.address;

import android.content.Intent;
import android.os.Bundle;

import com.fenvivex.android.R;
import com.fenvivex.customviews.MixpanelActivity;

public class AddAddressActivity extends MixpanelActivity implements AddAddressFragment.CloseListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMixpanelName("Add Address Screen");
        setContentView(R.layout.activity_add_address);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AddAddressFragment fragment = (AddAddressFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.hideKeypad();
        track("Add_Address_Back_Press");
    }

    public void startListActivity() {

    }

    @Override
    public void onFinish() {
        startActivity(new Intent(AddAddressActivity.this,AddressListActivity.class));
        finish();
    }
}

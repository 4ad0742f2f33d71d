/*
 * Shows each intercom contact from the service manager as a row with the contact's name and its
 * service's name, and calls the contact when a row or its right image is tapped. The list is
 * rebuilt in every onResume, so changes made while away show on return; onCreate only sets up the
 * RecyclerView and its dividers. The items field is shared with the click listener, which reads
 * the tapped contact's ID from it by position. A call is refused with a toast while a phone call
 * is active. The screen is replaced by InCall only when the call manager reports that the call was
 * placed.
 */
package it.norbero.callforwarding_app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.views.ServiceRecyclerViewAdapter;
import it.norbero.callforwarding_app.views.ServiceRecyclerViewItem;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the intercom contacts of every service; a tap calls one and opens InCall, unless the
 * phone is in a call of its own.
 */
public class Intercoms extends UCFGenericActivity {

    RecyclerView rvService;
    /**
     * Filled in contact order, so a row's adapter position is its index here, which the click
     * callbacks use to find the contact ID.
     */
    final List<ServiceRecyclerViewItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercoms);

        rvService = findViewById(R.id.rv_service);
        rvService.setLayoutManager(new LinearLayoutManager(this));
        rvService.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onResume() {
        super.onResume();

        List<UCFServiceContact> contacts = UCFServiceManager.getInstance().getAllContacts(Collections.singletonList("intercom"), true);
        // The empty message shows only when there is no intercom contact; the list still gets an
        // adapter, which is then empty.
        findViewById(R.id.no_device_view).setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
        items.clear();
        for (UCFServiceContact contact : contacts) {
            UCFService service = UCFServiceManager.getInstance().getServiceById(contact.getServiceId());
            // A contact whose service ID matches no service gets a null service name rather than
            // being skipped.
            items.add(new ServiceRecyclerViewItem(contact.getId(), ServiceRecyclerViewItem.Type.CONTENT, contact.getName(),
                    service != null ? service.getName() : null, null, null, null, null, null));
        }
        rvService.setAdapter(new ServiceRecyclerViewAdapter(items, this, new ServiceRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                call(items.get(position).getId());
            }

            @Override
            public void onRightImageClick(int position) {
                call(items.get(position).getId());
            }
        }));
    }

    private void call(String contactId) {
        if (UCFCallManager.getInstance().isPhoneCallActive()) {
            Log.w("[Intercoms] Unable to call during an active phone call!");
            Toast.makeText(getApplicationContext(), getString(R.string.cf_intercom_alert_phonecall), Toast.LENGTH_SHORT).show();
            return;
        }
        // When callContact returns false, no InCall screen opens and this list stays on screen.
        if (UCFCallManager.getInstance().callContact(contactId)) {
            startActivity(new Intent(this, InCall.class));
            finish();
        }
    }
}

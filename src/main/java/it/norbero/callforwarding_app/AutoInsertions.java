/*
 * Lists calling-station contacts grouped under service title rows and starts a video call to the
 * one tapped. The service listener is registered in onStart and removed in onStop, and the list is
 * rebuilt on each resume and whenever contacts change. A tap is refused during a phone call;
 * otherwise the call goes ahead directly or after a confirmation dialog, depending on the service
 * status. When the call is placed, the AutoInsertion screen opens and this list closes.
 */
package it.norbero.callforwarding_app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.views.ServiceRecyclerViewAdapter;
import it.norbero.callforwarding_app.views.ServiceRecyclerViewItem;
import it.norbero.callforwarding_app.views.TopLineDecoration;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.interfaces.IServiceListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AutoInsertions extends UCFGenericActivity implements IServiceListener {

    RecyclerView rvService;
    List<ServiceRecyclerViewItem> serviceRecyclerViewItems = new ArrayList<>();
    Bitmap autoInsertionBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_insertions);

        autoInsertionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.auto_insertion);

        rvService = findViewById(R.id.rv_service);
        rvService.setLayoutManager(new LinearLayoutManager(this));
        rvService.setHasFixedSize(true);
        rvService.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        rvService.addItemDecoration(new TopLineDecoration(this));
    }

    @Override
    protected void onStart() {
        super.onStart();

        UCFServiceManager.getInstance().addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        populateList();
    }

    private void populateList() {

        // With no contacts, the adapter is cleared and the empty-state view shown; otherwise the
        // empty view is hidden.
        List<UCFServiceContact> contacts = UCFServiceManager.getInstance().getAllContacts(Collections.singletonList("calling_station"), true);
        // With no contacts, the list is emptied and the empty-state view is shown.
        if(contacts.isEmpty()) {
            findViewById(R.id.no_device_view).setVisibility(View.VISIBLE);
            rvService.setAdapter(null);
            return;
        }
        else {
            findViewById(R.id.no_device_view).setVisibility(View.GONE);
        }

        // services records which services already have a title row, and only SER_1060 services get
        // one; contacts whose service lookup returns null are skipped. For contacts A on s1, B on
        // s2 and C on s1, the rows are title s1, A, title s2, B, C.
        List<UCFService> services = new ArrayList<>();
        serviceRecyclerViewItems.clear();

        for (UCFServiceContact contact : contacts) {

            UCFService service = UCFServiceManager.getInstance().getServiceById(contact.getServiceId());

            if (service != null) {

                if (service.getType() == UCFService.Type.SER_1060 && !services.contains(service)) {
                    services.add(service);
                    // Title row for the service
                    serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(ServiceRecyclerViewItem.Type.TITLE, service.getName()));
                }

                // Content row for the contact
                serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(contact.getId(), ServiceRecyclerViewItem.Type.CONTENT, contact.getName(), null, null, null, null, autoInsertionBitmap, null));

            }
        }

        // A row tap and a right-image tap act the same, and title rows ignore both.
        ServiceRecyclerViewAdapter rvServiceAdapter = new ServiceRecyclerViewAdapter(serviceRecyclerViewItems, this, new ServiceRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                if (serviceRecyclerViewItems.get(position).getType() == ServiceRecyclerViewItem.Type.CONTENT)
                    startAutoinsertion(position);
            }

            @Override
            public void onRightImageClick(int position) {
                if (serviceRecyclerViewItems.get(position).getType() == ServiceRecyclerViewItem.Type.CONTENT)
                    startAutoinsertion(position);
            }
        });

        rvService.setAdapter(rvServiceAdapter);
    }

    private void startAutoinsertion(int position) {

        Log.d("[AutoInsertions] Performing auto-insertion...");

        // Refuses to start while a phone call is active, showing a toast instead.
        if (UCFCallManager.getInstance().isPhoneCallActive()) {
            Log.w("[AutoInsertions] Unable to perform auto-insertion during an active phone call!");
            Toast.makeText(getApplicationContext(), getString(R.string.cf_cctv_alert_phonecall), Toast.LENGTH_SHORT).show();
            return;
        }

        String deviceReference = serviceRecyclerViewItems.get(position).getId();
        // Status 1 calls straight away; any other status asks for confirmation first. The call
        // screen opens only when callContact returns true, and finish removes this list from the
        // back stack.
        if(UCFServiceManager.getInstance().getServiceStatus(deviceReference) == 1) {
            if (UCFCallManager.getInstance().callContact(deviceReference)) {
                startActivity(new Intent().setClass(this, AutoInsertion.class));
                finish();
            }
        } else {
            // OK repeats the direct-call path, and No just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.cf_cctv_alert_no_callfw_enabled)
                    .setCancelable(true)
                    .setTitle(R.string.home_cctv)
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                        if (UCFCallManager.getInstance().callContact(deviceReference)) {
                            startActivity(new Intent().setClass(this, AutoInsertion.class));
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.button_no, (dialog, which) -> {
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onContactsUpdated() {
        populateList();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with the registration in onStart, so contact updates only rebuild the list while
        // the screen is started.
        UCFServiceManager.getInstance().removeListener(this);
    }

}

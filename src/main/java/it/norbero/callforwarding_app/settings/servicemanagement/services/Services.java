/*
 * Builds the rows from UCFServiceManager's services in onResume and gives them to a new
 * ServiceRecyclerViewAdapter each time. Each row keeps its service id, and a tap opens Service
 * with that id under the extra "service_id".
 */
package it.norbero.callforwarding_app.settings.servicemanagement.services;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.views.ServiceRecyclerViewAdapter;
import it.norbero.callforwarding_app.views.ServiceRecyclerViewItem;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's services; a tap opens Service for that service. The list is rebuilt on every
 * resume, so a rename or a removal made in Service shows on return.
 */
public class Services extends UCFGenericActivity {
    /**
     * Shared with the adapter and the click listener; because it is cleared and refilled on each
     * resume, positions always index the list the current adapter shows.
     */
    private final List<ServiceRecyclerViewItem> items = new ArrayList<>();
    private RecyclerView rvService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.services);
        rvService = findViewById(R.id.rv_service);
        rvService.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first keeps rows from piling up across resumes.
        items.clear();
        for (UCFService service : UCFServiceManager.getInstance().getAllServices()) {
            // Content rows only: the service name is the title and the device name the subtitle;
            // extras and images are null, so those views stay hidden.
            items.add(new ServiceRecyclerViewItem(service.getId(), ServiceRecyclerViewItem.Type.CONTENT, service.getName(),
                    service.getDeviceName(), null, null, null, null, null));
        }
        rvService.setAdapter(new ServiceRecyclerViewAdapter(items, this, new ServiceRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // The adapter reports positions into this same items list, so the lookup matches
                // the tapped row.
                Intent intent = new Intent(Services.this, Service.class);
                intent.putExtra("service_id", items.get(position).getId());
                startActivityForResult(intent, 668);
            }

            // Every row here has a null right image, so its view is hidden and this callback has
            // nothing to do.
            @Override
            public void onRightImageClick(int position) {
            }
        }));
    }
}

/*
 * Lists every missed call from the service manager, newest first. Each row shows the caller, the
 * service's name and a localized date and time. The list is rebuilt on every resume, so calls
 * missed while away appear on return; onCreate only sets up the RecyclerView and its dividers.
 * Taps on rows do nothing.
 */
package it.norbero.callforwarding_app;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.views.ServiceRecyclerViewAdapter;
import it.norbero.callforwarding_app.views.ServiceRecyclerViewItem;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.models.UCFMissedCall;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the missed calls of every service, newest first: caller, service and time.
 */
public class MissedCalls extends UCFGenericActivity {

    RecyclerView rvService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missed_calls);

        rvService = findViewById(R.id.rv_service);
        rvService.setLayoutManager(new LinearLayoutManager(this));
        rvService.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onResume() {
        super.onResume();

        List<UCFMissedCall> missedCalls = UCFServiceManager.getInstance().getAllMissedCalls();
        findViewById(R.id.no_call_view).setVisibility(missedCalls.isEmpty() ? View.VISIBLE : View.GONE);
        // Sorts in place by comparing c2 to c1, the reverse of natural order: of two calls a
        // minute apart, the later one comes first.
        missedCalls.sort((c1, c2) -> c2.getDateTime().compareTo(c1.getDateTime()));

        List<ServiceRecyclerViewItem> items = new ArrayList<>();
        // Medium date and short time in the device's default locale; it is created once and reused
        // for all rows.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        for (UCFMissedCall call : missedCalls) {
            UCFService service = UCFServiceManager.getInstance().getServiceById(call.getServiceId());
            // A call whose service ID matches no service gets a null service name. The call's time
            // in milliseconds is passed as the row's last argument.
            items.add(new ServiceRecyclerViewItem(call.getId(), ServiceRecyclerViewItem.Type.CONTENT, call.getCaller(),
                    service != null ? service.getName() : null, format.format(call.getDateTime()), null, null, null, call.getDateTime().getTime()));
        }
        rvService.setAdapter(new ServiceRecyclerViewAdapter(items, this, new ServiceRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
            }

            @Override
            public void onRightImageClick(int position) {
            }
        }));
    }
}

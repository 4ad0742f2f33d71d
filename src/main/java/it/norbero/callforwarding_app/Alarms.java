/*
 * Shows the stored alarms as a list, newest first, grouped under day headings, and lets a tap on
 * an alarm start an emergency call or auto-insertion to the matching contact. onCreate sets up the
 * list view and decodes the two badge bitmaps. onStart registers the activity as a service
 * listener. onResume clears the alarm notification, marks the screen visible and builds the list,
 * and onStop undoes the flag and the listener. Each update reported through onAlarmsUpdated
 * rebuilds the whole list. A click turns a list position back into an alarm id, then finds the
 * service and contact through the service manager before placing the call.
 */
package it.norbero.callforwarding_app;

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
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_1X;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_3X;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.UCFCallManager;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.interfaces.IServiceListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAlarm;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Alarms extends UCFGenericActivity implements IServiceListener {
    RecyclerView rvService;
    /**
     * Rows handed to the adapter, with title and content rows interleaved, so a list position
     * indexes this list rather than the alarm list; populateList rebuilds it and the click
     * handlers read it.
     */
    List<ServiceRecyclerViewItem> serviceRecyclerViewItems = new ArrayList<>();
    Bitmap emergencyCallBitmap;
    Bitmap emergencyAutoInsertionBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarms);

        // Decoded once here and shared by every row that shows an emergency badge.
        emergencyCallBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emergency_call);
        emergencyAutoInsertionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emergency_auto_insertion);

        rvService = findViewById(R.id.rv_service);
        rvService.setLayoutManager(new LinearLayoutManager(this));

        // set the rvService size static
        rvService.setHasFixedSize(true);
        // add dividers between rvService items
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        rvService.addItemDecoration(divider);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added here and removed in onStop, so onAlarmsUpdated rebuilds the list only while the
        // activity is started.
        UCFServiceManager.getInstance().addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        UCFAppService.getInstance().removeAlarmNotification();
        // Set back to false in onStop.
        UCFCustoms.getInstance().setAlarmsActivityVisible(true);
        // Rebuilt on every resume, so alarms that arrived while the screen was hidden appear.
        populateList();
    }

    private void populateList() {
        // With no alarms, the list is emptied and the placeholder is shown.
        if(UCFServiceManager.getInstance().getAllAlarms().isEmpty()) {
            findViewById(R.id.no_alarm_view).setVisibility(View.VISIBLE);
            rvService.setAdapter(null);
            return;
        }
        findViewById(R.id.no_alarm_view).setVisibility(View.GONE);
        List<UCFAlarm> tmpAlarmList = UCFServiceManager.getInstance().getAllAlarms();
        // Descending by date, since a2 is compared with a1. The title check below relies on this
        // order, because it makes the day distance grow through the loop.
        Collections.sort(tmpAlarmList, (a1,a2) -> a2.getDateTime().compareTo(a1.getDateTime()));
        // Cleared because this runs again on each resume and update, and rows would otherwise be
        // duplicated.
        serviceRecyclerViewItems.clear();
        boolean wasAddedTitle = false;
        // Starts at -1, so the first alarm with a day distance of zero or more gets a title.
        int lastTitle = -1;
        for (UCFAlarm alarm : tmpAlarmList) {
            // Day title: days elapsed since the alarm, added once per new day
            Date dateTime = alarm.getDateTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateTime);
            // Days between today and the alarm, by day of year, each earlier year adding its own
            // number of days. For example, with today as day 100 and alarms on days 100, 100 and
            // 98, the values are 0, 0 and 2, giving a "today" title and one date title.
            int currentTitle = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR);
            // For an alarm in an earlier year, each pass adds that year's actual length (365 or
            // 366) and steps one year forward until the current year is reached. For example, with
            // today as day 5 and an alarm on day 364 of a 365-day previous year, the distance is 5
            // - 364 + 365 = 6.
            for (; calendar.get(Calendar.YEAR) < Calendar.getInstance().get(Calendar.YEAR); calendar.add(Calendar.YEAR, 1)) {
                currentTitle += calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
            // With newest-first order, a larger distance means a new day starts at this alarm, and
            // an equal one means the same day as the previous row.
            if (currentTitle > lastTitle) {
                lastTitle = currentTitle;
                wasAddedTitle = true;
            } else {
                wasAddedTitle = false;
            }
            if(wasAddedTitle) {
                // A distance of 0 gets the localized today heading, and any other day gets the
                // alarm's medium date.
                if (lastTitle == 0) {
                    serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(ServiceRecyclerViewItem.Type.TITLE, getString(R.string.cf_today)));
                } else {
                    serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(ServiceRecyclerViewItem.Type.TITLE, alarm.getMediumLocalDateString(false)));
                }
            }

            // Alarm item
            UCFService ser = UCFServiceManager.getInstance().getServiceById(alarm.getServiceId());
            String stateString = null;
            String description = null;
            // Only services of type SER_1060 or on the two 1760 device classes show a type
            // description, and all others show none.
            if (ser != null && (ser.getType() == UCFService.Type.SER_1060 || ser.getDevice() instanceof UCFDevice1760_3X || ser.getDevice() instanceof UCFDevice1760_1X)) {
                description = alarmTypeToLocalizedString(alarm.getType());
            }
            if (alarm.getState() != null) {
                // Only the "reset" state adds text, so any other state or a null state leaves
                // stateString null.
                if (alarm.getState().equals("reset")) {
                    stateString = getString(R.string.cf_alarm_state_reset).toLowerCase();
                }
            }
            // The second text is null when both parts are missing, one part alone when only one
            // exists, or the description followed by the state in parentheses. The badge shows the
            // emergency call bitmap first, then auto-insertion, otherwise none.
            serviceRecyclerViewItems.add(new ServiceRecyclerViewItem(
                    alarm.getId(),
                    ServiceRecyclerViewItem.Type.CONTENT,
                    alarm.getShownSender(),
                    (description == null && stateString == null) ? null : ((stateString == null) ? description : (description == null) ? stateString : description + " (" + stateString + ")"),
                    alarm.getShortLocalTimeString(),
                    null,
                    null,
                    alarm.isEmergencyCallEnabled() ? emergencyCallBitmap : alarm.isEmergencyAutoInsertionEnabled() ? emergencyAutoInsertionBitmap : null,
                    alarm.getTime()
            ));
        }

        // A click on a row and a click on its right image go to the same handler.
        ServiceRecyclerViewAdapter.OnItemClickListener onItemClickListener = new ServiceRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                Alarms.this.onItemClick(position);
            }

            @Override
            public void onRightImageClick(int position) {
                Alarms.this.onItemClick(position);
            }
        };

        ServiceRecyclerViewAdapter serviceRecyclerViewAdapter = new ServiceRecyclerViewAdapter(serviceRecyclerViewItems, this, onItemClickListener);
        rvService.setAdapter(serviceRecyclerViewAdapter);
    }

    private String alarmTypeToLocalizedString(UCFAlarm.Type type) {
        // The enum value is used directly as an index into the string array, so the array order
        // must match the type values. A value past the array's end throws
        // ArrayIndexOutOfBoundsException.
        int typeIndex = type.getValue();
        String[] alarmTypesString = getResources().getStringArray(R.array.cf_alarm_types);
        return alarmTypesString[typeIndex];
    }

    private void onItemClick(int position) {
        ServiceRecyclerViewItem item = serviceRecyclerViewItems.get(position);
        String alarmId = item.getId();
        // The alarm is looked up again in the manager, so one removed since the list was built
        // gives null and the click does nothing.
        UCFAlarm alarm = UCFServiceManager.getInstance().getAlarmById(alarmId);

        if (alarm != null && (alarm.isEmergencyCallEnabled() || alarm.isEmergencyAutoInsertionEnabled())) {
            startEmergencyCallOrAutoinsertion(position);
        }
    }

    private void startEmergencyCallOrAutoinsertion(int serviceRecyclerViewItemPosition) {
        Log.d("[Alarms] Performing emergency call/auto-insertion...");
        // Refused during an active phone call, with a toast to tell the user.
        if(UCFCallManager.getInstance().isPhoneCallActive()){
            Log.w("[Alarms] Unable to perform emergency call/auto-insertion during an active phone call!");
            Toast.makeText(getApplicationContext(), getString(R.string.cf_intercom_alert_phonecall), Toast.LENGTH_SHORT).show();
            return;
        }

        ServiceRecyclerViewItem item = serviceRecyclerViewItems.get(serviceRecyclerViewItemPosition);
        String alarmId = item.getId();
        UCFAlarm alarm = UCFServiceManager.getInstance().getAlarmById(alarmId);

        if (alarm != null){
            UCFService ser = UCFServiceManager.getInstance().getServiceById(alarm.getServiceId());
            if(ser != null){
                // The contact is chosen by a call type that follows the alarm's flags, with
                // emergency call winning when both are set, together with the alarm's topological
                // code.
                UCFServiceContact targetContact = ser.getContactByCallTypeAndTopologicalCode(
                        alarm.isEmergencyCallEnabled() ? "emergency_call" : "emergency_auto_insertion",
                        alarm.getTopologicalCode());

                if(targetContact != null){
                    Log.d("[Alarms] Starting emergency call/auto-insertion...");
                    final String contactId = targetContact.getId();
                    // The screen changes only when callContact returns true: InCall for an
                    // emergency call, AutoInsertion otherwise. The alarm list is finished, so it
                    // is not returned to.
                    if (UCFCallManager.getInstance().callContact(contactId)) {
                        Class activityClass = alarm.isEmergencyCallEnabled() ? InCall.class : AutoInsertion.class;
                        Intent intent = new Intent(this, activityClass);
                        finish();
                        startActivity(intent);
                    }
                }else{
                    Log.e("[Alarms] Contact for emergency call/auto-insertion does not exist!");
                }
            }else{
                Log.e("[Alarms] Service for emergency call/auto-insertion does not exist!");
            }
        }else{
            Log.e("[Alarms] Wrong serviceRecyclerViewItemId!");
        }
    }

    @Override
    public void onAlarmsUpdated() {
        populateList();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes the visibility flag from onResume and the listener from onStart.
        UCFCustoms.getInstance().setAlarmsActivityVisible(false);
        UCFServiceManager.getInstance().removeListener(this);
    }
}

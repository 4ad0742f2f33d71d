/*
 * Keeps the user's services by id in insertion order, together with per-service alarm and
 * missed-call lists, all guarded by this object's lock. UCFCloudManager replaces the cloud
 * services in one step through setCloudServices, which also drops alarms and missed calls of
 * services that are gone, while the setters fill in contacts, alarms and missed calls per service
 * id. The getters that return lists build fresh ones, so callers can iterate them without the
 * lock. Contact and alarm changes post a callback to listeners through UIThreadDispatcher after
 * the lock is released; service and missed-call changes post nothing.
 */
package it.norbero.callforwarding_sdk.service;

import it.norbero.callforwarding_sdk.UIThreadDispatcher;
import it.norbero.callforwarding_sdk.interfaces.IServiceListener;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAlarm;
import it.norbero.callforwarding_sdk.models.UCFMissedCall;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.models.UCFServiceContact;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory registry of the user's services with their contacts, alarms and missed calls.
 * Listeners are told on the main thread.
 */
public class UCFServiceManager {

    private static UCFServiceManager instance = null;

    /**
     * LinkedHashMap keeps the order in which ids were first put; putting a service under an
     * existing id keeps that id's position.
     */
    private final Map<String, UCFService> services = new LinkedHashMap<>();
    /**
     * Keyed by service id; an entry can exist for an id with no service, such as an alarm pushed
     * before the service list, until the next setCloudServices drops it.
     */
    private final Map<String, List<UCFAlarm>> alarms = new HashMap<>();
    private final Map<String, List<UCFMissedCall>> missedCalls = new HashMap<>();
    private final List<IServiceListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized UCFServiceManager getInstance() {
        if (instance == null) instance = new UCFServiceManager();
        return instance;
    }

    public void addListener(IServiceListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(IServiceListener listener) {
        listeners.remove(listener);
    }

    public synchronized List<UCFService> getAllServices() {
        return new ArrayList<>(services.values());
    }

    public synchronized void addOrReplaceService(UCFService service) {
        services.put(service.getId(), service);
    }

    /**
     * Replaces the cloud services with the given ones. Maintenance services of a test stay; a
     * service that is kept keeps its known contacts.
     */
    public synchronized void setCloudServices(List<UCFService> cloudServices) {
        // Copy taken before the removal below, so the contacts of every previous service,
        // maintenance ones included, can still be looked up.
        Map<String, UCFService> old = new HashMap<>(services);
        // Only SER_MAINTENANCE services survive this step; a cloud service with the same id then
        // replaces one of them.
        services.values().removeIf(s -> s.getType() != UCFService.Type.SER_MAINTENANCE);
        for (UCFService service : cloudServices) {
            UCFService previous = old.get(service.getId());
            // Carries contacts over by id: a refreshed service with id "s1" gets the contact list
            // the old "s1" held.
            if (previous != null) service.setContacts(previous.getContacts());
            services.put(service.getId(), service);
        }
        // Retaining keys through keySet removes the whole entries, so alarms and missed calls of
        // services no longer present are dropped.
        alarms.keySet().retainAll(services.keySet());
        missedCalls.keySet().retainAll(services.keySet());
        Log.d("[UCFServiceManager] Services: ", services.size());
    }

    /**
     * Removes the services whose id or MAC address is the given value.
     */
    public synchronized void removeService(String idOrMacAddress) {
        // Every match is removed, so a value equal to one service's id and another service's MAC
        // address removes both; services without a MAC match on id only.
        services.values().removeIf(s -> s.getId().equals(idOrMacAddress) || (s.getMacAddress() != null && s.getMacAddress().equals(idOrMacAddress)));
    }

    public synchronized void removeService(String deviceUID, int channel) {
        services.values().removeIf(s -> s.getDeviceUID() != null && s.getDeviceUID().equals(deviceUID) && s.getChannel() == channel);
    }

    public synchronized UCFService getServiceById(String id) {
        return id != null ? services.get(id) : null;
    }

    public synchronized UCFService getServiceByChannelNumber(UCFService.Type type, String deviceUID, Integer channelNumber) {
        for (UCFService s : services.values()) {
            // A null channelNumber never matches, so the result is null; the Integer is unboxed
            // only after that check has passed.
            if (s.getType() == type && s.getDeviceUID() != null && s.getDeviceUID().equals(deviceUID)
                    && channelNumber != null && s.getChannelNumber() == channelNumber) {
                return s;
            }
        }
        return null;
    }

    public synchronized UCFService getServiceByMacAddressOrUid(String deviceUID, String macAddress, int channel) {
        for (UCFService s : services.values()) {
            // Either identifier is enough: a service matched by MAC is found even when deviceUID
            // is null or differs, but the channel must match too.
            boolean sameDevice = (deviceUID != null && deviceUID.equals(s.getDeviceUID())) || (macAddress != null && macAddress.equals(s.getMacAddress()));
            if (sameDevice && s.getChannel() == channel) {
                return s;
            }
        }
        return null;
    }

    /**
     * Services that have at least one calling station contact.
     */
    public synchronized List<UCFService> getServicesForAutoinsertion() {
        List<UCFService> result = new ArrayList<>();
        for (UCFService s : services.values()) {
            for (UCFServiceContact c : s.getContacts()) {
                // The break adds each service once, even when it has several calling station
                // contacts.
                if ("calling_station".equals(c.getCallType())) {
                    result.add(s);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Contacts of every service whose call type is in callTypes (all when null), sorted by name when
     * asked.
     */
    public synchronized List<UCFServiceContact> getAllContacts(List<String> callTypes, boolean sortByName) {
        List<UCFServiceContact> result = new ArrayList<>();
        for (UCFService s : services.values()) {
            for (UCFServiceContact c : s.getContacts()) {
                // A null callTypes means no filter, while an empty list matches nothing.
                if (callTypes == null || callTypes.contains(c.getCallType())) result.add(c);
            }
        }
        // Null names sort as empty text and so come first: "Bob", null, "Anna" becomes null,
        // "Anna", "Bob".
        if (sortByName) result.sort(Comparator.comparing(c -> c.getName() != null ? c.getName() : ""));
        return result;
    }

    /**
     * The service state of the contact's device (1: call forwarding on), -1 for an unknown contact.
     */
    public synchronized int getServiceStatus(String contactId) {
        for (UCFService s : services.values()) {
            for (UCFServiceContact c : s.getContacts()) {
                // The first service holding a contact with this id decides; the value is that
                // service's device state, the same for all its contacts.
                if (c.getId().equals(contactId)) return s.getDevice().getServiceState();
            }
        }
        return -1;
    }

    public void setServiceContacts(String serviceId, List<UCFServiceContact> contacts) {
        synchronized (this) {
            UCFService service = services.get(serviceId);
            if (service == null) return;
            // Stores a copy, so later changes to the caller's list do not reach the service.
            service.setContacts(new ArrayList<>(contacts));
        }
        // Reached only when the service exists, since the early return above also skips the
        // notification.
        notifyListeners(true);
    }

    public synchronized List<UCFAlarm> getAllAlarms() {
        List<UCFAlarm> result = new ArrayList<>();
        for (List<UCFAlarm> list : alarms.values()) result.addAll(list);
        return result;
    }

    public synchronized UCFAlarm getAlarmById(String id) {
        for (UCFAlarm alarm : getAllAlarms()) {
            if (alarm.getId().equals(id)) return alarm;
        }
        return null;
    }

    public void setServiceAlarms(String serviceId, List<UCFAlarm> serviceAlarms) {
        synchronized (this) {
            // Replaces the whole list for that id, even when no service with that id is known.
            alarms.put(serviceId, new ArrayList<>(serviceAlarms));
        }
        notifyListeners(false);
    }

    /**
     * A pushed alarm; it replaces a known alarm with the same id.
     */
    public void addServiceAlarm(UCFAlarm alarm) {
        synchronized (this) {
            // computeIfAbsent creates the list on the first alarm of a service.
            List<UCFAlarm> list = alarms.computeIfAbsent(alarm.getServiceId(), k -> new ArrayList<>());
            // Removing the same id first keeps one entry per alarm id, with the new version placed
            // at the end.
            list.removeIf(a -> a.getId().equals(alarm.getId()));
            list.add(alarm);
        }
        notifyListeners(false);
    }

    public synchronized List<UCFMissedCall> getAllMissedCalls() {
        List<UCFMissedCall> result = new ArrayList<>();
        for (List<UCFMissedCall> list : missedCalls.values()) result.addAll(list);
        return result;
    }

    public synchronized void setServiceMissedCalls(String serviceId, List<UCFMissedCall> serviceMissedCalls) {
        // No listener is told about missed-call changes.
        missedCalls.put(serviceId, new ArrayList<>(serviceMissedCalls));
    }

    private void notifyListeners(boolean contacts) {
        // One posted task per change; true calls onContactsUpdated and false calls onAlarmsUpdated
        // on each listener.
        UIThreadDispatcher.dispatch(() -> {
            for (IServiceListener listener : listeners) {
                if (contacts) listener.onContactsUpdated();
                else listener.onAlarmsUpdated();
            }
        });
    }
}

/*
 * Holds one service's identity, SIP credentials and contacts, and builds a UCFDevice for it on
 * demand. Most fields are fixed at construction; only the name, the contacts and the channel flags
 * can change. Flags set after the device exists are copied into it, so both stay in step.
 * getDevice builds the device once, from the device type string and the service's UID, MAC,
 * channel and current flags.
 */
package it.norbero.callforwarding_sdk.models;

import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.service.EDeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A service of the user: one channel of a device. channel is the device channel the service
 * stands for; channelNumber is the channel used to reach the device (0 for the maintenance
 * service of a test). The out SIP credentials are the device's account, to which messages go.
 */
public class UCFService {

    /**
     * The constant's name is the prefix of ids built by the short constructor.
     */
    public enum Type {
        SER_1060,
        SER_1760_16,
        SER_MAINTENANCE
    }

    private final String id;
    private final String deviceType;
    private String name;
    private final Type type;
    private final String deviceName;
    private final String macAddress;
    private final String deviceUID;
    private final int channel;
    private final int channelNumber;
    private final UCFSipCredentials sipCredentials;
    private final UCFSipCredentials outSipCredentials;
    private List<UCFServiceContact> contacts;
    private final boolean shareable;
    /**
     * Starts at 0 and is kept here, so flags set before getDevice are applied when the device is
     * built.
     */
    private int channelFlags = 0;
    /**
     * Built on the first getDevice call and reused after that.
     */
    private UCFDevice device = null;

    /**
     * A local service, such as the maintenance service of a test; its id is built from type, UID
     * and channel.
     */
    public UCFService(String deviceType, String name, Type type, String deviceName, String macAddress, String deviceUID,
                      int channel, int channelNumber, UCFSipCredentials sipCredentials, UCFSipCredentials outSipCredentials,
                      List<UCFServiceContact> contacts, boolean shareable) {
        // For example, SER_MAINTENANCE with UID "A1" and channel 0 gives the id
        // "SER_MAINTENANCE_A1_0"; two services with the same type, UID and channel get the same
        // id.
        this(type.name() + "_" + deviceUID + "_" + channel, deviceType, name, type, deviceName, macAddress, deviceUID,
                channel, channelNumber, sipCredentials, outSipCredentials, contacts, shareable);
    }

    public UCFService(String id, String deviceType, String name, Type type, String deviceName, String macAddress, String deviceUID,
                      int channel, int channelNumber, UCFSipCredentials sipCredentials, UCFSipCredentials outSipCredentials,
                      List<UCFServiceContact> contacts, boolean shareable) {
        this.id = id;
        this.deviceType = deviceType;
        this.name = name;
        this.type = type;
        this.deviceName = deviceName;
        this.macAddress = macAddress;
        this.deviceUID = deviceUID;
        this.channel = channel;
        this.channelNumber = channelNumber;
        this.sipCredentials = sipCredentials;
        this.outSipCredentials = outSipCredentials;
        // A null list becomes an empty one, so the contact lookup can always iterate.
        this.contacts = contacts != null ? contacts : new ArrayList<>();
        this.shareable = shareable;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getDeviceUID() {
        return deviceUID;
    }

    public int getChannel() {
        return channel;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public boolean isShareable() {
        return shareable;
    }

    public int getChannelFlags() {
        return channelFlags;
    }

    public void setChannelFlags(int flags) {
        channelFlags = flags;
        // Only a device that is already built is updated; otherwise getDevice copies the stored
        // flags when it builds one.
        if (device != null) device.setChannelFlags(flags);
    }

    public boolean areOutSipCredentialsAvailable() {
        return outSipCredentials != null;
    }

    public UCFSipCredentials getOutSipCredentials() {
        return outSipCredentials;
    }

    /**
     * A device of the service's type with its UID, MAC, channel and flags; its saved service state
     * is read back once.
     */
    public synchronized UCFDevice getDevice() {
        // synchronized keeps two threads from both building a device and one replacing the
        // other's.
        if (device == null) {
            // The stored device type string is turned into an EDeviceType before the device is
            // created.
            device = UCFDevice.convertToDevice(EDeviceType.fromString(deviceType));
            device.setDeviceUID(deviceUID);
            device.setMacAddress(macAddress);
            device.setChannel(channel);
            device.setChannelFlags(channelFlags);
            // Without UCFCustoms the device keeps only the values set above, and its saved data is
            // not loaded.
            if (UCFCustoms.getInstance() != null) device.loadPersistentData(UCFCustoms.getInstance().mContext);
        }
        return device;
    }

    public List<UCFServiceContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<UCFServiceContact> contacts) {
        this.contacts = contacts != null ? contacts : new ArrayList<>();
    }

    public UCFServiceContact getContactByCallTypeAndTopologicalCode(String callType, String topologicalCode) {
        // The first match in list order wins; Objects.equals lets a null call type or code match a
        // contact with the same null value.
        for (UCFServiceContact contact : contacts) {
            if (Objects.equals(contact.getCallType(), callType) && Objects.equals(contact.getTopologicalCode(), topologicalCode)) {
                return contact;
            }
        }
        // Null when no contact matches or the list is empty.
        return null;
    }
}

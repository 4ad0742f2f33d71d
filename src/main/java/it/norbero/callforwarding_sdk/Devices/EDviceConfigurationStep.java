package it.norbero.callforwarding_sdk.Devices;

/**
 * Steps of the device configuration wizard. Each step carries the suffix of its page class
 * (CFWizardStep + suffix); a step without a page maps to a class name that does not exist.
 */
public enum EDviceConfigurationStep {
    choice_of_device("1"),
    info_sub1("2InfoSub1"),
    info_sub2("2InfoSub2"),
    info_sub3("2InfoSub3"),
    scan_qr_code("2"),
    enter_device_installation_name("3"),
    check_device_configuration_status("4"),
    connect_to_device_hotspot("5"),
    enter_device_name("6"),
    choose_connection_type("7"),
    switch_off_wifi_connection_interval("8"),
    ip_routing_options("9"),
    select_video_quality("10"),
    alarm_trigger_message("11"),
    other_config("12"),
    send_config_to_device("13"),
    configuration_successful("14"),
    unknown("Unknown");

    private final String page;

    EDviceConfigurationStep(String page) {
        this.page = page;
    }

    public String getPage() {
        return page;
    }
}

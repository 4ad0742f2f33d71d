package it.norbero.callforwarding_app;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Arrays;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;

/**
 * Hidden screen, opened by holding Main's settings button. OK runs the typed command: a cloud
 * command sets the cloud server (Main's wallpaper follows it), a SIP DNS command sets the DNS servers
 * the SIP core registers with. Each answers that it set the value or that it already was so.
 */
public class Command extends UCFGenericActivity {

    /** Per cloud command: the command, the message once set, the message when already so. */
    private static final int[][] CLOUD_COMMANDS = {
            {R.string.cf_command_get_golmar_cloud_dev, R.string.cf_command_set_golmar_cloud_dev, R.string.cf_command_set_golmar_cloud_dev_already_done},
            {R.string.cf_command_get_golmar_cloud_preprod, R.string.cf_command_set_golmar_cloud_preprod, R.string.cf_command_set_golmar_cloud_preprod_already_done},
            {R.string.cf_command_get_golmar_cloud_prod, R.string.cf_command_set_golmar_cloud_prod, R.string.cf_command_set_golmar_cloud_prod_already_done},
            {R.string.cf_command_get_norbero_cloud_dev, R.string.cf_command_set_norbero_cloud_dev, R.string.cf_command_set_norbero_cloud_dev_already_done},
            {R.string.cf_command_get_norbero_cloud_preprod, R.string.cf_command_set_norbero_cloud_preprod, R.string.cf_command_set_norbero_cloud_preprod_already_done},
            {R.string.cf_command_get_norbero_cloud_prod, R.string.cf_command_set_norbero_cloud_prod, R.string.cf_command_set_norbero_cloud_prod_already_done}};
    /** The cloud server address of each cloud command, the addresses Main knows. */
    private static final String[] CLOUD_SERVERS = {"https://brand-a-dev.example/", "https://brand-a-preprod.example/", "https://brand-a.example/",
            "https://brand-b-dev.example/", "https://brand-b-preprod.example/", "https://www.brand-b.example/"};

    private static final int[][] SIP_DNS_COMMANDS = {
            {R.string.cf_command_get_sip_dns_empty, R.string.cf_command_set_sip_dns_empty, R.string.cf_command_set_sip_dns_empty_already_done},
            {R.string.cf_command_get_sip_dns_google, R.string.cf_command_set_sip_dns_google, R.string.cf_command_set_sip_dns_google_already_done}};
    /** The DNS servers of each SIP DNS command: none of its own, or Google's public resolvers. */
    private static final String[][] SIP_DNS_SERVERS = {{}, {"8.8.8.8", "8.8.4.4"}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command);
        findViewById(R.id.confirm).setOnClickListener(v -> execute(((EditText) findViewById(R.id.command_edit)).getText().toString().trim()));
    }

    private void execute(String command) {
        UCFCustoms customs = UCFCustoms.getInstance();
        for (int i = 0; i < CLOUD_COMMANDS.length; i++) {
            if (command.equals(getString(CLOUD_COMMANDS[i][0]))) {
                boolean alreadyDone = customs.getCloudServer().equals(CLOUD_SERVERS[i]);
                customs.setCloudServer(CLOUD_SERVERS[i]);
                show(CLOUD_COMMANDS[i][alreadyDone ? 2 : 1]);
                return;
            }
        }
        for (int i = 0; i < SIP_DNS_COMMANDS.length; i++) {
            if (command.equals(getString(SIP_DNS_COMMANDS[i][0]))) {
                boolean alreadyDone = Arrays.equals(customs.getSipDnsServers(), SIP_DNS_SERVERS[i]);
                customs.setSipDnsServers(SIP_DNS_SERVERS[i]);
                show(SIP_DNS_COMMANDS[i][alreadyDone ? 2 : 1]);
                return;
            }
        }
        show(R.string.cf_command_not_valid);
    }

    private void show(int messageResID) {
        Toast.makeText(getApplicationContext(), getString(messageResID), Toast.LENGTH_SHORT).show();
    }
}

package com.draratro.sid.notifybravia;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.draratro.sid.notifybravia.model.BroadcastDisClient;
import com.draratro.sid.notifybravia.model.DeviceInfo;
import com.draratro.sid.notifybravia.model.SelectableItem;
import com.draratro.sid.notifybravia.setup.SetupWizardAccessibilityService;
import com.draratro.sid.notifybravia.setup.SetupWizardTvConnection;
import com.draratro.sid.notifybravia.setup.SetupWizardTvList;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.ui.SettingsActivity;
import com.draratro.sid.notifybravia.util.NotificationSender;
import com.draratro.sid.notifybravia.util.NotificationUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding, pairing and sending to the TV stand-in. */
public class TvJobsTest extends AppTest {

    /**
     * Reaches the list the way the wizard does: Next on the connection step starts an intent, and
     * the list is built from that same intent, so whatever the connection step puts in it reaches
     * the list. tvListOutsideTheWizardOpens shows that a list started without this intent runs no
     * search.
     */
    private SetupWizardTvList openTvListFromConnectionStep() {
        SetupWizardTvConnection connection = Robolectric.setupActivity(SetupWizardTvConnection.class);
        connection.findViewById(R.id.button_next).performClick();
        Intent toList = shadowOf(connection).getNextStartedActivity();
        return Robolectric.buildActivity(SetupWizardTvList.class, toList).setup().get();
    }

    private ListView searchUntilListed(SetupWizardTvList list) throws Exception {
        // Two waits, in order: first the background search must store the TV. Then, after 2
        // seconds of main-looper time for delayed UI work, the ListView must hold the adapter and
        // exactly one laid-out row.
        await("the TV to be stored", () -> !DataBaseWrapper.getAllDialDevices().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView tvs = list.findViewById(R.id.tv_list);
        await("the TV to be listed", () -> tvs.getAdapter() != null && tvs.getChildCount() == 1);
        return tvs;
    }

    /** J3: the search finds the stand-in, the list shows it, picking it and Next pair it. */
    @Test
    public void findsListsAndPairsTheTv() throws Exception {
        // Port 0 lets the TV's HTTP server take a free port; the SSDP reply points to dd.xml on
        // that port, so the app needs no fixed port. NotifyBraviaRel is the only app name this TV
        // answers 200 for.
        tv = TvStandIn.start("Living room TV", "tv-1", KEY, 0, "NotifyBraviaRel");
        SetupWizardTvList list = openTvListFromConnectionStep();
        ListView tvs = searchUntilListed(list);
        assertEquals("Living room TV", ((SelectableItem) tvs.getAdapter().getItem(0)).getName());

        // Picking the row is what turns Next on; olderTvAppKeepsNextOff shows the same click
        // leaves it off when the TV lacks NotifyBraviaRel.
        shadowOf(tvs).performItemClick(0);
        assertTrue(list.findViewById(R.id.button_next).isEnabled());
        list.findViewById(R.id.button_next).performClick();

        // Pairing is read back three ways: the stored dial device with previous set to 1, the last
        // connected uuid, and the wizard moving on to the listener step.
        DeviceInfo paired = DataBaseWrapper.getPreviousDialDevice();
        assertEquals("tv-1", paired.getUuid());
        assertEquals(1, paired.getPrevious());
        assertEquals("tv-1", NotificationUtils.getLastConnectedTvUuid(app));
        assertEquals(SetupWizardAccessibilityService.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** J9: the test message reaches the TV as JSON of the privacy level, encrypted with the set key. */
    @Test
    public void testMessageReachesTheTv() throws Exception {
        // The key set here and the key the TV decrypts with are the same string. With a different
        // key, TvStandIn's AES decryption would fail or give bytes that are not this JSON.
        System.setProperty("encryption.key", "ANOTHER_16B_KEY!");
        tv = TvStandIn.start("Living room TV", "tv-1", "ANOTHER_16B_KEY!", 0, "NotifyBraviaRel");
        SettingsActivity settings = pairAndSwitchOn("tv-1");
        shadowOf(settings).clickMenuItem(R.id.action_send_test_message);
        // received() returns a copy in arrival order, so waiting for size 1 and then reading index
        // 0 gives the first message.
        await("the TV to get the message", () -> tv.received().size() == 1);
        JSONObject basic = new JSONObject(tv.received().get(0));
        assertEquals("Basic", basic.getString("NOTIFY_PRIVACY_LEVEL"));
        assertEquals("", basic.getString("NOTIFY_MESSAGE"));
        assertEquals(NotificationUtils.getStoredDeviceName(app), basic.getString("NOTIFY_DEVICE_NAME"));

        // Privacy level 1 turns the next message into Advanced, which carries the test_app_message
        // text; index 1 is that second POST.
        NotificationUtils.savePrivacyLevel(app, 1);
        shadowOf(settings).clickMenuItem(R.id.action_send_test_message);
        await("the TV to get the second message", () -> tv.received().size() == 2);
        JSONObject advanced = new JSONObject(tv.received().get(1));
        assertEquals("Advanced", advanced.getString("NOTIFY_PRIVACY_LEVEL"));
        assertEquals(app.getString(R.string.test_app_message), advanced.getString("NOTIFY_MESSAGE"));
    }

    /** J9: with no paired TV the test message sends nothing and the screen stays. */
    @Test
    public void testMessageWithoutAPairedTv() {
        // No TV is paired here, so the menu action has nothing to send to; idle runs whatever it
        // posted, and the screen must still be open afterwards.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        shadowOf(settings).clickMenuItem(R.id.action_send_test_message);
        idle();
        assertFalse(settings.isFinishing());
    }

    /** J9: once the status probe finds the TV gone, the test message shows the disconnected dialog. */
    @Test
    public void testMessageToAGoneTvShowsDisconnected() throws Exception {
        tv = TvStandIn.start("Living room TV", "tv-1", KEY, 0, "NotifyBraviaRel");
        SettingsActivity settings = pairAndSwitchOn("tv-1");
        // Stopping closes the TV's SSDP socket and HTTP server, so the app's status probe gets no
        // answer. 5 seconds of main-looper time let the probe run, and the await then waits until
        // it stores connected state 0.
        tv.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await("the probe to mark the TV gone", () -> DataBaseWrapper.getConnectedState("tv-1") == 0);
        shadowOf(settings).clickMenuItem(R.id.action_send_test_message);
        // The disconnected dialog comes from that stored state when the menu item is clicked.
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.error_paired_device_disconnected), shadowOf(dialog).getMessage().toString());
        assertTrue(tv.received().isEmpty());
    }

    /** J3: with no TV the search ends in the error dialog; Cancel ends the wizard. */
    @Test
    public void noTvShowsRetryAndCancel() throws Exception {
        // No TV is running, so the search gets no reply; 10 seconds of main-looper time let it run
        // to its end and show the no-device dialog.
        SetupWizardTvList list = openTvListFromConnectionStep();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AlertDialog error = latestDialog();
        assertEquals(app.getString(R.string.tvlist_no_device_found), shadowOf(error).getMessage().toString());
        // The positive button offers Retry; the negative one is clicked next to cancel.
        assertEquals(app.getString(R.string.alert_retry), error.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel finishes the list with result code 321, the same code the Wi-Fi step's Exit
        // returns in WizardJobsTest.
        assertEquals(321, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());
    }

    /** J3: the TV list opened outside the wizard starts without a search, and shows a search's result. */
    @Test
    public void tvListOutsideTheWizardOpens() {
        // Started with no intent, unlike openTvListFromConnectionStep, so no search runs and Next
        // starts off.
        SetupWizardTvList list = Robolectric.setupActivity(SetupWizardTvList.class);
        assertFalse(list.findViewById(R.id.button_next).isEnabled());
        // Each result is sent on the local broadcast action a search reports on; both NO_DEVICE
        // and DISCOVERED_DEVICE give the no-device message on this list.
        for (String result : new String[] {"NO_DEVICE", "DISCOVERED_DEVICE"}) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(
                    new Intent("com.draratro.findia.NOTIFICATION").putExtra("NOTIFICATION_MESSAGE", result));
            assertEquals(app.getString(R.string.tvlist_no_device_found), shadowOf(latestDialog()).getMessage().toString());
        }
    }

    /** J3: a probe of an app URL that can't be opened counts as no app. */
    @Test
    public void probeOfAnUnopenableUrlIsNoApp() {
        // The argument is what Java string concatenation gives for a null base followed by the app
        // name: a string with no scheme, which cannot be opened as a URL. The probe answers 0 for
        // it instead of throwing.
        assertEquals(0, NotificationSender.getAppStatus("null" + "NotifyBraviaRel"));
    }

    /** J3: a reply whose USN has no "::" is passed over, and the search still hears the next one. */
    @Test
    public void searchOutlivesAReplyWithoutUsnSeparator() throws Exception {
        // A CopyOnWriteArrayList lets the await read the list while the handler adds to it.
        List<String> locations = new CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                locations.add(msg.getData().getString("TV_LOCATION"));
            }
        };
        try (DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 1900))) {
            BroadcastDisClient client = new BroadcastDisClient(InetAddress.getByName("127.0.0.1"), handler);
            new Thread(client).start();
            DatagramPacket probe = new DatagramPacket(new byte[2048], 2048);
            // Waiting for the client's M-SEARCH gives the address to reply to.
            ssdp.receive(probe);
            String dial = "urn:dial-multiscreen-org:service:dial:1";
            // The first USN has no "::" and the second is well formed. Both point LOCATION at port
            // 1, where nothing serves dd.xml, so only the location passed to the handler is
            // checked.
            for (String usn : new String[] {"uuid:tv-1", "uuid:tv-1::" + dial}) {
                byte[] reply = ("HTTP/1.1 200 OK\r\nLOCATION: http://127.0.0.1:1/dd.xml\r\nST: " + dial
                        + "\r\nUSN: " + usn + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
            }
            // One location, not zero or two: the bad reply was skipped without ending the client's
            // receive loop, and the good one reached the handler.
            await("the second reply", () -> locations.size() == 1);
            // The client is closed inside the try block, before the test socket closes and port
            // 1900 is freed.
            client.close();
        }
    }

    /** J3: a TV with only the older app shows the upgrade info and keeps Next off. */
    @Test
    public void olderTvAppKeepsNextOff() throws Exception {
        // Only NotifyBraviaFirst is installed, so this TV answers 404 to a probe for
        // NotifyBraviaRel.
        tv = TvStandIn.start("Old TV", "tv-old", KEY, 0, "NotifyBraviaFirst");
        SetupWizardTvList list = openTvListFromConnectionStep();
        ListView tvs = searchUntilListed(list);
        shadowOf(tvs).performItemClick(0);
        // idle runs the work posted after the click, so the upgrade dialog is showing and Next has
        // stayed off before the checks.
        idle();
        assertFalse(list.findViewById(R.id.button_next).isEnabled());
        AlertDialog info = latestDialog();
        assertEquals(app.getString(R.string.tv_application_upgrade_info), shadowOf(info).getMessage().toString());
    }
}

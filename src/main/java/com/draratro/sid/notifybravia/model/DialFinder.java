/*
 * Finds TVs on the local network by SSDP broadcast and DIAL lookup, keeping only those that report
 * one of two named apps. start resolves the multicast address and runs a broadcast client on its
 * own thread, with a 10 s timeout. A reply location is fetched on a worker thread. The description
 * XML yields uuid, name, maker and model, and the Application-URL is probed for the Rel app, then
 * the First app. A hit saves the app name under the uuid and hops back to the constructing thread
 * to store the device and rearm a 2 s found event. The CDevice gets NO_DEVICE or onPeersAvailable.
 */
package com.draratro.sid.notifybravia.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.util.Logger;
import com.draratro.sid.notifybravia.util.NotificationSender;
import com.draratro.sid.notifybravia.util.NotificationUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class DialFinder {
    /**
     * Null until start resolves it.
     */
    private InetAddress broadcastAddress;
    /**
     * Replaced on each startBroadcast call; the timeout case and what 101 call close on it, so
     * those messages assume startBroadcast has already run.
     */
    private BroadcastDisClient broadcaster;
    private final Context context;
    private final CDevice device;

    /**
     * Receives both the delayed DiscoveryEvent messages (what 1001) and whatever the broadcast
     * client sends, since startBroadcast hands this handler to that client.
     */
    private final DiscoveryHandler messageHandler;

    public DialFinder(final CDevice device, final Context context) {
        Logger.verbose("DialFinder", "DialFinder activity cntx " + context);

        Logger.verbose("DialFinder", "DialFinder locacal device " + device);

        this.context = context;
        // Handler() binds to the calling thread's Looper, so the constructor must run on a thread
        // that has one; checkTvApps posts results back through this handler.
        mainHandler = new Handler();
        this.device = device;

        messageHandler = new DiscoveryHandler();
    }

    private enum DiscoveryEvent {
        BROADCAST_TIMEOUT, DIAL_SERVER_FOUND;

        Message toMessage(final Handler handler) {
            // Both events share what 1001, so removeMessages(1001) cancels whichever is pending;
            // the enum rides in obj and is recovered by the cast in handleMessage.
            final Message msg = handler.obtainMessage(1001);
            msg.obj = this;
            return msg;
        }
    }

    @SuppressLint("HandlerLeak")
    private final class DiscoveryHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            // delayed discovery events: broadcast timeout or DIAL server found
            if (msg.what == 1001) {
                DiscoveryEvent enumType = (DiscoveryEvent) msg.obj;

                switch (enumType) {
                    case BROADCAST_TIMEOUT:
                        Logger.verbose("DialFinder", "case BROADCAST_TIMEOUT");
                        try {
                            // If close throws, the break skips the NO_DEVICE report.
                            broadcaster.close();
                        } catch (IllegalArgumentException e) {
                            Logger.error("DialFinder", "stoping mBroadcastClient");
                            break;
                        }
                        device.reportResult("NO_DEVICE");
                        break;
                    // Arrives 2 s after the most recent stored device, as scheduled by
                    // onDeviceFound.
                    case DIAL_SERVER_FOUND:
                        Logger.verbose("DialFinder", "case DIAL_SERVER_FOUND");
                        try {
                            Logger.debug("DialFinder", "case DIAL_SERVER_FOUND ");
                            device.onPeersAvailable();
                        } catch (IllegalArgumentException e) {
                            Logger.error("DialFinder", "argument is not proper");
                        }
                        break;
                    default:
                        Logger.verbose("DialFinder", "case DELAYED_MESSAGE default");
                }
            }

            // Evaluated for every message, including 1001 ones handled above, which land in the
            // default branch here and are only logged.
            switch (msg.what) {
                case 100:
                    Logger.verbose("DialFinder", "case BROADCAST_RESPONSE");
                    final Bundle data = msg.getData();
                    // The bundle carries the device description URL under TV_LOCATION; a missing
                    // key skips the fetch.
                    final String location = data.getString("TV_LOCATION");
                    if (location != null) {
                        fetchDeviceDescription(location);
                    }
                    break;

                case 101:
                    Logger.verbose("DialFinder", "case DISCOVERY_BROADCAST_CLOSE");
                    broadcaster.close();
                    device.onPeersAvailable();
                    break;

                default:
                    Logger.verbose("DialFinder", "case default");
                    break;

            }
        }

        public void fetchDeviceDescription(final String apiLocationHeader) {

            // Each location gets its own thread, so several replies can be fetched at once;
            // results return only through mainHandler.post in checkTvApps.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    HttpURLConnection urlConnection = null;

                    try {
                        urlConnection = NotificationSender.openConnection(apiLocationHeader);
                        if (urlConnection == null) {
                            // Raised as IOException so the shared catch logs it and the finally
                            // block still runs.
                            throw new IOException("cannot open " + apiLocationHeader);
                        }
                        urlConnection.setRequestMethod("GET");
                        urlConnection.connect();
                        // This header is the base URL that checkTvApps appends app names to.
                        final String appUrl = urlConnection.getHeaderField("Application-URL");

                        // A null result, meaning no UDN or no friendlyName, stops here without
                        // probing apps.
                        final String[] tvDetails = parseDeviceDescription(urlConnection.getInputStream());
                        if (tvDetails != null) {
                            checkTvApps(appUrl, tvDetails);
                        }
                    } catch (final IOException e) {
                        Logger.error("DialFinder", "IOException in getBroadcastResponse");
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            }).start();
        }
    }

    private void onDeviceFound(final DeviceInfo deviceInfo) {
        //add to device Connection store
        storeDeviceInfo(deviceInfo);
        // Checks the whole store, not just this device. Each find clears pending 1001 messages,
        // the 10 s timeout included, and restarts a 2 s countdown, so a burst gives one
        // onPeersAvailable: finds at 0.5 s and 1.5 s yield a single event at 3.5 s.
        if (hasStoredDevices()) {
            messageHandler.removeMessages(1001);
            final Message msg = DiscoveryEvent.DIAL_SERVER_FOUND.toMessage(messageHandler);
            messageHandler.sendMessageDelayed(msg, 2000);
        }
    }

    /* Method to verify if app exists on Bravia, if so add the device to deviceconnection Store. */
    private void checkTvApps(String appUrl, final String... tvDetails) {
        boolean relAppInstalled = false;
        boolean firstAppInstalled = false;

        // App names are appended directly, so any separator must already end appUrl.
        final String relAppUrl = appUrl + "NotifyBraviaRel";
        final String firstAppUrl = appUrl + "NotifyBraviaFirst";

        Logger.verbose("DialFinder", "checkTvAppStatus " + relAppUrl + " tv details " + tvDetails.length);

        // Rel takes precedence: First is probed only when Rel does not return HTTP 200, and if
        // neither does, the device is neither saved nor reported.
        if (HttpURLConnection.HTTP_OK == NotificationSender.getAppStatus(relAppUrl)) {
            relAppInstalled = true;
            Logger.verbose("DialFinder", "NotifyBravia_Rel app is installed ");
        } else {
            Logger.verbose("DialFinder", "NotifyBravia_Rel app is not installed ");
            if (HttpURLConnection.HTTP_OK == NotificationSender.getAppStatus(firstAppUrl)) {
                firstAppInstalled = true;
                Logger.verbose("DialFinder", "NotifyBravia_First app is installed ");
            }
        }

        // Array order from parseDeviceDescription is uuid, friendlyName, manufacturer, modelName;
        // the last two may be null.
        DeviceInfo dialDeviceInfo = new DeviceInfo(tvDetails[0], appUrl, tvDetails[1], tvDetails[2], tvDetails[3], 0, 0);
        final String deviceKey = tvDetails[0];
        if (relAppInstalled) {
            // The preference keyed by the TV's uuid records which app variant it runs.
            NotificationUtils.savePreference(context, deviceKey, "NotifyBraviaRel");
            // onDeviceFound touches the database and messageHandler, so it moves off this worker
            // thread onto mainHandler's thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDeviceFound(dialDeviceInfo);
                }
            });
        } else if (!relAppInstalled && firstAppInstalled) {
            NotificationUtils.savePreference(context, deviceKey, "NotifyBraviaFirst");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDeviceFound(dialDeviceInfo);
                }
            });
        }
    }

    private String[] parseDeviceDescription(final InputStream inputStream) {
        String uuid = null;
        String manufacturer = null;
        String modelName = null;
        String friendlyName = null;

        try {
            // The body is decoded as UTF-8 whatever charset the response declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName returns local names, so prefixed tags still match the
            // plain names below.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(reader);

            int event = xpp.getEventType();
            String elementName = null;
            // elementName holds the latest open tag and is cleared on close, so text after a
            // closing tag is credited to no element; a repeated tag keeps its last text.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        elementName = xpp.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        elementName = null;
                        break;
                    case XmlPullParser.TEXT:
                        if (elementName != null) {
                            if ("friendlyName".equals(elementName)) {
                                friendlyName = xpp.getText();
                            } else if ("UDN".equals(elementName)) {
                                String udn = xpp.getText();
                                Logger.verbose("DialFinder", "udn " + udn);
                                // Drops five characters, the length of "uuid" plus one separator:
                                // "uuid:abc-1" becomes "abc-1"; the UDN text must be at least five
                                // characters long.
                                uuid = udn.substring("uuid".length() + 1).trim();
                                Logger.verbose("DialFinder", "uuid: " + uuid);
                            } else if ("manufacturer".equals(elementName)) {
                                manufacturer = xpp.getText();
                            } else if ("modelName".equals(elementName)) {
                                modelName = xpp.getText();
                            }
                        }
                        break;
                    default:
                        break;
                }

                event = xpp.next();
            }
        } catch (final XmlPullParserException e) {
            Logger.error("DialFinder", "XmlPullParserException during parse device description");
        } catch (final IOException e1) {
            Logger.error("DialFinder", "IOException during parse device description");
        } finally {
            if (inputStream != null) {
                try {
                    // The stream is closed here, before the caller disconnects the connection.
                    inputStream.close();
                } catch (final IOException e) {
                    Logger.error("DialFinder", "IoException: during closing inputStream");
                }
            }
        }

        // uuid and friendlyName are required; manufacturer and modelName may stay null.
        if (uuid != null && friendlyName != null) {
            return new String[]{uuid, friendlyName, manufacturer, modelName};
        } else {
            Logger.info("DialFinder", "uuid or friendlyName is null");
        }

        return null;
    }

    private void startBroadcast() {
        try {
            broadcaster = new BroadcastDisClient(broadcastAddress, messageHandler);
            new Thread(broadcaster).start();

            final Message message = DiscoveryEvent.BROADCAST_TIMEOUT.toMessage(messageHandler);
            // Within this class, only onDeviceFound's removeMessages(1001) cancels this timeout.
            messageHandler.sendMessageDelayed(message, 10000);
        } catch (final IllegalThreadStateException e) {
            Logger.error("DialFinder", "IllegalThreadStateException startBroadcast");
        }
    }

    private final Handler mainHandler;

    private boolean storeDeviceInfo(final DeviceInfo deviceInfo) {
        Logger.verbose("DialFinder", "storeDeviceInfoToDB ");

        // Returns false only for null; otherwise returns true after handing the device to the
        // store.
        if (deviceInfo != null) {
            DataBaseWrapper.insertDialDevice(deviceInfo);
            return true;
        } else {
            return false;
        }
    }

    private boolean hasStoredDevices() {
        final List<DeviceInfo> deviceList = DataBaseWrapper.getAllDialDevices();

        // A null list counts as empty.
        if (deviceList == null || deviceList.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each call builds another broadcast client and schedules another timeout.
     */
    public void start() {
        try {
            // The standard SSDP multicast address, unless the ssdp.address setting names another
            // (tests and local runs point it at this machine). A literal IP needs no DNS lookup. If
            // it fails, startBroadcast still runs with the previous address value.
            broadcastAddress = InetAddress.getByName(System.getProperty("ssdp.address", "239.255.255.250"));
        } catch (final UnknownHostException e) {
            Logger.error("DialFinder", "UnknownHostException mBroadcastAddress");
        }

        startBroadcast();

    }

}

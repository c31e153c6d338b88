/*
 * Static helpers that carry notification text to a remote device over HTTP and keep the stored
 * device state in step with the network, all reading one application context that setContext
 * stores. The two device paths first compare the current Wi-Fi BSSID with the last connected
 * router's; on a mismatch they set the stored connection status to 0 and broadcast
 * DEVICECONNECTION. Otherwise a new thread opens a connection through openConnection and records 1
 * or 0 for the device in DataBaseWrapper, and a failed send calls sendMSearch, which reconnects
 * through CCordinator only while still on that router.
 */
package com.draratro.sid.notifybravia.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.draratro.sid.notifybravia.model.DeviceInfo;
import com.draratro.sid.notifybravia.server.CCordinator;
import com.draratro.sid.notifybravia.state.NotificationState;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
* Class containing utility methods needed in various notification sender layers. 
* 
*
*/
public final class NotificationSender {
    
    /**
     * Shared by every helper here and read by NotificationState on its first initialization; null
     * until setContext is called.
     */
    private static Context context;
    
    /**
     * get the application status with a GET request.
     * @param url the url to query.
     * @return the HTTP response code, or 0 on failure.
     */
    public static int getAppStatus(String url) {
        HttpURLConnection con = null;
        // Stays 0 when opening, connecting or reading the code fails, so callers get 0 instead of
        // an exception; otherwise it is the server's HTTP status, such as 200.
        int responseCode = 0;
        try {
            con = openConnection(url);
            if (con == null) {
                // Turning a null connection into an IOException sends it down the same logging
                // path as a network failure.
                throw new IOException("cannot open " + url);
            }
            con.setRequestMethod("GET");
            con.connect();
            responseCode = con.getResponseCode();
            Logger.debug("NotificationSendingUtil", "get response code=" + responseCode);
        } catch (IllegalArgumentException e) {
            Logger.error("NotificationSendingUtil", "IllegalArgumentException during getAppStatus");
        } catch (IOException e) {
            Logger.error("NotificationSendingUtil", "IOException during getAppStatus");
        } finally {
            if (con != null) {
                // Disconnecting in finally releases the connection after success and after either
                // caught exception.
                con.disconnect();
            }
        }
        return responseCode;
    }


    public static Context getContext() {
        return context;
    }

    /**
     * sends an m search request while still on the last connected Wi-Fi network.
     * @param retryCount retry count (unused).
     */
    public static void sendMSearch(final int retryCount) {

        String wifiBssid = NotificationUtils.getWifiBssid(getContext());

        // Without a current BSSID there is nothing to compare, so no request is sent.
        if (null == wifiBssid) {
            Logger .verbose("NotificationSendingUtil",
                    "Returning from sendMSearchRequest ...diff Wi-Fi found");
            return;
        }

        String lastBssid = NotificationUtils.getLastConnectedRouterBssid(getContext());

        // Another Wi-Fi network: skip silently.
        if (!wifiBssid.equals(lastBssid)) {
            return;
        }

        Logger.verbose("NotificationSendingUtil", "sendMSearchRequest START");

        // Reconnection is handed to the CCordinator singleton; retryCount is not passed on.
        CCordinator.getInstance().connect();

        Logger.verbose("NotificationSendingUtil", "sendMSearchRequest END");
    }

    /**
     * set application context.
     * @param appContext application context.
     */
    public static void setContext(Context appContext) {
        NotificationSender.context = appContext;
    }

    /**
     * sends the notification to the given device.
     * @param device , the target device
     * @param notifyText , text used to send the notification
     * @param retryCount , passed on to the m search request on failure.
     */
    public static void sendDataToConnectedDevice(final DeviceInfo device, 
           final String notifyText,
            final int retryCount) {

        String wifiBssid = NotificationUtils.getWifiBssid(getContext());

        String lastBssid = NotificationUtils.getLastConnectedRouterBssid(getContext());

        // A null current BSSID skips this check and the send goes ahead; a known BSSID that
        // differs, or any BSSID when none was saved, aborts. For example, current X against saved
        // Y stores status 0 and broadcasts without contacting the device.
        if (null != wifiBssid
            && !wifiBssid.equals(lastBssid)) {
            Logger .verbose("NotificationSendingUtil",
                    "Returning from sendDataToConnectedDevice...diff Wi-Fi found");
            DataBaseWrapper.updateDeviceConnectionStatus(0);

            Intent i = new Intent();
            i.setAction("com.draratro.dtv.notification.intent.action.DEVICECONNECTION");

            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
            return;
        }

        // The HTTP exchange runs on a new thread so this method returns at once; its outcome is
        // recorded only through DataBaseWrapper.
        Thread t = new Thread(new Runnable() {
            public void run() {
                HttpURLConnection con = null;
                int responseCode = 0;
                try {
                    // The device's app URL is joined with the preference value saved under its
                    // UUID.
                    String url =
                        device.getAppUrl() + NotificationUtils.getPreference(getContext(), device.getUuid());

                    Logger.verbose("NotificationSendingUtil", "dial POST url " + url);
                    con = openConnection(url);
                    if (con == null) {
                        throw new IOException("cannot open " + url);
                    }
                    con.setRequestMethod("POST");
                    // Replaces the "close" set by openConnection, since setRequestProperty
                    // overwrites a header of the same name.
                    con.setRequestProperty("Connection", "keep-alive");
                    con.setRequestProperty("Content-Type", "text/plain");
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    // getOutputStream opens the connection itself, so the body is written before
                    // connect, and the later connect call has no further effect.
                    OutputStream os = con.getOutputStream();
                    // The body is the bytes returned by NotificationUtils.encryptString, not the
                    // plain text.
                    os.write(NotificationUtils.encryptString(notifyText));
                    os.close();
                    con.connect();

                    responseCode = con.getResponseCode();
                    Logger.debug("NotificationSendingUtil", "post response code="
                            + con.getResponseCode());

                    // Both 200 and 201 count as delivered and mark the device 1; any other code
                    // marks it 0 and calls sendMSearch to look for the device again.
                    if (HttpURLConnection.HTTP_OK == responseCode || HttpURLConnection.HTTP_CREATED == responseCode) {

                        Logger.info("NotificationSendingUtil", "post response success");
                        DataBaseWrapper.updateDialDeviceState(device.getUuid(), 1);
                    } else {

                        DataBaseWrapper.updateDialDeviceState(device.getUuid(), 0);

                        sendMSearch(retryCount);
                    }
                } catch (IOException e) {
                    DataBaseWrapper.updateDialDeviceState(device.getUuid(), 0);
                    Logger.error("NotificationSendingUtil",
                        "IOException during sendDataToConnectedDevice");
                    sendMSearch(retryCount);
                } catch (Exception e) {
                    // Any exception other than IOException is only logged; the stored device state
                    // is not touched and sendMSearch is not called.
                    Logger.error("NotificationSendingUtil",
                        "general exception during sendDataToConnectedDevice");
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * open an http connection to send the notification.
     * @param urlStr ,the url text
     * @return HttpURLConnection, or null on failure.
     */
    public static HttpURLConnection openConnection(String urlStr) {
        HttpURLConnection httpUrlConnection = null;
        try {
            // A malformed URL throws MalformedURLException, a subclass of IOException, so the
            // catch below turns it into a null return.
            URL connectUrl = new URL(urlStr);
            // This only creates the connection object; nothing is sent until connect or a stream
            // is requested.
            httpUrlConnection = (HttpURLConnection) connectUrl.openConnection();
            httpUrlConnection.addRequestProperty("Accept", "application/json");
            httpUrlConnection.setRequestProperty("Connection", "close");
            httpUrlConnection.setConnectTimeout(Constants.timeoutMillis);
            httpUrlConnection.setReadTimeout(Constants.timeoutMillis);
        } catch (IOException e) {
            Logger.error("NotificationSendingUtil","IOException in getHttpUrlConnection");        }

        return httpUrlConnection;
    }

    /**
     * check the status of the previously used device and broadcast the connection change.
     * @param appContext application context
     */
    public static void updateDeviceStatus(final Context appContext) {
        // The BSSID lookups use the stored context, while every broadcast below uses appContext.
        String wifiBssid = NotificationUtils.getWifiBssid(getContext());

        String lastBssid = NotificationUtils.getLastConnectedRouterBssid(getContext());

        if (null != wifiBssid
            && !wifiBssid.equals(lastBssid)) {
            Logger .verbose("NotificationSendingUtil",
                    "Returning from updateDeviceStatus...diff Wi-Fi found");
            DataBaseWrapper.updateDeviceConnectionStatus(0);

            Intent i = new Intent();
            i.setAction("com.draratro.dtv.notification.intent.action.DEVICECONNECTION");

            LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
            return;
        }

        // Only the previously used device is checked; with none stored the method returns without
        // any broadcast.
        final DeviceInfo device = DataBaseWrapper.getPreviousDialDevice();
        if (device == null) {
            return;
        }

        // NotificationState.broadcastConnectionChange calls this while ON, so the state change
        // returns before the device is queried on this thread.
        Thread t = new Thread(new Runnable() {
            public void run() {
                HttpURLConnection con = null;
                int responseCode = 0;
                try {
                    String url =
                        device.getAppUrl() + NotificationUtils.getPreference(getContext(), device.getUuid());
                    con = openConnection(url);
                    // A URL that can't be opened is handled like an I/O failure: state 0, then the
                    // broadcast.
                    if (con == null) {
                        throw new IOException("cannot open " + url);
                    }

                    con.setRequestMethod("GET");
                    con.connect();
                    responseCode = con.getResponseCode();
                    // The device is marked 1 only if it answers 200 and NotificationState is ON at
                    // that moment, so a reachable device still gets 0 while notifications are off;
                    // 201 counts as failure here, unlike the POST path.
                    boolean accessFlag =
                        (NotificationState.NotificationStatus.ON == NotificationState.getInstance()
                            .getState());

                    if (HttpURLConnection.HTTP_OK == responseCode && accessFlag) {
                        // update the state

                        DataBaseWrapper.updateDialDeviceState(device.getUuid(), 1);
                    } else {
                        // update the state

                        DataBaseWrapper.updateDialDeviceState(device.getUuid(), 0);
                    }
                } catch (IOException e) {
                    DataBaseWrapper.updateDialDeviceState(device.getUuid(), 0);
                    Logger.error("NotificationSendingUtil", "Exception in updateDeviceStatus");
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }

                // The broadcast follows both success and IOException, so listeners reread the
                // state just written; a null appContext skips it.
                if (appContext != null) {
                    Intent i = new Intent();
                    i.setAction("com.draratro.dtv.notification.intent.action.DEVICECONNECTION");

                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
                }
            }
        });
        t.start();
    }
}

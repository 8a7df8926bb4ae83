/*
 * Keeps one shared client that joins a controller's Wi-Fi network, opens a TCP socket to it and
 * relays traffic to registered EspListener objects. A connect runs in stages: initWifi or
 * initWifiWithEsp starts a background task, waitForWifiEnabled turns Wi-Fi on, connectToNetwork
 * joins the network and blocks on lock until WifiStateReceiver or the network callback wakes it,
 * and connectToEsp then opens the socket on the single-thread executor and starts ReceiveThread.
 * ReceiveThread reads bytes, splits them into commands with ResponseSplitter and calls every
 * listener, while transmit queues CRLF-terminated writes on the same executor behind the connect.
 * The connected flag and the socket and stream fields are shared by these threads, and each
 * broadcast first applies removals queued through queueListenerRemoval and then walks listeners
 * under its monitor.
 */
package com.torbevan.boomsectioncontroller.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torbevan.boomsectioncontroller.application.BaseApplication;
import com.torbevan.boomsectioncontroller.settings.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class EspWifiClient {

    private static final String TAG = "EspWifiClient";
    /**
     * Created by getInstance on first use; every caller shares this one client and its listener
     * list.
     */
    private static EspWifiClient instance;
    /**
     * initWifiWithEsp overwrites these statics for all later connects. The system properties
     * esp.host and esp.port point the app at another controller, such as a stand-in.
     */
    private static String espHost = System.getProperty("esp.host", "192.168.4.1");
    /**
     * Both defaults hold only until initWifiWithEsp assigns new values; initWifi with a non-null
     * password leaves host and port as they are.
     */
    private static int espPort = Integer.getInteger("esp.port", 333);
    /**
     * Set by connectToNetwork on Android Q and later; closeWifi unregisters it and sets it back to
     * null.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Starts true in the constructor; the onUnavailable fallback clears it and nothing here sets
     * it true again, so the retry without a BSSID happens at most once for this shared instance.
     */
    private boolean useBssid;
    private Context context;
    private Socket socket;
    /**
     * Written by the connect, receive and transmit threads and read by isConnected and transmit;
     * transmit queues nothing while it is false.
     */
    private boolean connected = false;
    /**
     * ssid and password come from the last initWifi or initWifiWithEsp call; connectedSsid stays
     * empty until a join through the pre-Q path sets it.
     */
    private String ssid, password, connectedSsid;
    /**
     * Guarded by its own monitor, which every broadcast, addListener, queueListenerRemoval and
     * removeListeners take before touching either list.
     */
    private List<EspListener> listeners;
    /**
     * Listeners queued for removal; removeListeners matches them to entries in listeners by key,
     * not by identity, and then empties this list.
     */
    private List<EspListener> pendingRemovals;
    private OutputStream outputStream;
    private InputStream inputStream;
    private EspWifiClient.WifiStateReceiver wifiStateReceiver;
    /**
     * Id returned by addNetwork for the profile created on the pre-Q path.
     */
    private int networkId;
    /**
     * Monitor for the wait in connectToNetwork; WifiStateReceiver notifies it on success and
     * onUnavailable notifies it after the final failed request.
     */
    private Object lock;
    /**
     * Only WifiStateReceiver sets this true; connectToNetwork clears it before a join and reads it
     * after the wait.
     */
    private boolean connectSucceeded;
    /**
     * True from the start of the connectToEsp task until its outcome is known; the finally block
     * always clears it.
     */
    private boolean connecting;
    /**
     * One thread runs the connect task and every transmit write in submission order, so writes
     * queued during a connect wait until it ends.
     */
    private Executor executor;

    private EspWifiClient() {
        this.connected = false;
        this.connectSucceeded = false;
        this.lock = new Object();
        this.connecting = false;
        this.connectedSsid = "";
        this.useBssid = true;
        this.context = BaseApplication.getAppContext();
        this.executor = Executors.newFixedThreadPool(1);
        this.listeners = new ArrayList<>();
        this.pendingRemovals = new ArrayList<>();
    }

    /**
     * Dropping INTERNET lets a network without internet access satisfy the request. With
     * specifyBssid and a saved BSSID, the request is pinned to that access point. A null password
     * asks for an open network.
     */
    private NetworkRequest createNetworkRequest(boolean specifyBssid) {
        WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder = new WifiNetworkSpecifier.Builder();
        wifiNetworkSpecifierBuilder.setSsid(this.ssid);
        if(specifyBssid &&
           (AppSettings.openPreferences().getBssid() != null) &&
           !AppSettings.openPreferences().getBssid().isEmpty()) {
            // MacAddress.fromString throws IllegalArgumentException if the stored BSSID is not a
            // valid MAC address.
            wifiNetworkSpecifierBuilder.setBssid(MacAddress.fromString(AppSettings.openPreferences().getBssid()));
        }
        if(this.password != null) {
            wifiNetworkSpecifierBuilder.setWpa2Passphrase(this.password);
        }
        WifiNetworkSpecifier wifiNetworkSpecifier = wifiNetworkSpecifierBuilder.build();
        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        networkRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
        return networkRequestBuilder.build();
    }

    /**
     * The first call builds the client, which takes the application context from BaseApplication,
     * so that context must be available by then.
     */
    public static EspWifiClient getInstance() {
        if(instance == null) {
            instance = new EspWifiClient();
        }
        return instance;
    }

    /**
     * Drops the current link, then enables the given profile with attemptConnect set, which asks
     * the system to connect to it in place of the other saved networks.
     */
    private void connectWifi(WifiManager wifiManager,
                             int networkId) {
        Log.i(TAG, "connectWifi");
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
    }

    /**
     * Polls isWifiEnabled every waitTime ms and gives up after numberOfTries sleeps; with the
     * callers' 20 and 300 that is about 6 s. On giving up, listeners get onDisconnected and the
     * callers skip the join.
     */
    private boolean waitForWifiEnabled(int numberOfTries,
                                       int waitTime) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Turn on the Wifi
        if(!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        int counter = 0;
        while(!wifiManager.isWifiEnabled()) {
            if(counter >= numberOfTries) {
                // Queued removals are applied before each broadcast so a listener queued for
                // removal gets no further callbacks.
                removeListeners();
                synchronized(this.listeners) {
                    for(EspListener listener : this.listeners) {
                        if(listener != null) {
                            listener.onDisconnected();
                        }
                    }
                }
                return false;
            }
            // The counter only advances after a full sleep; an interrupted sleep leaves it
            // unchanged and the loop polls again.
            try {
                Thread.sleep(waitTime);
                ++counter;
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Returns true at once when the device is already on ssid; otherwise starts a join, waits up
     * to 30 s on lock and returns whether WifiStateReceiver saw the join succeed.
     */
    private boolean connectToNetwork(String ssid,
                                     String password,
                                     int numberOfTries) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Strips the quotes Android puts around an SSID and ignores case, so a reported "Bsc_1" in
        // quotes matches ssid BSC_1. This early return leaves connectSucceeded and the receiver
        // untouched.
        if(wifiInfo.getSSID().replace("\"", "").toUpperCase().equals(ssid.toUpperCase())) {
            connected = true;
            return true;
        } else {
            connected = false;
            connectSucceeded = false;
            // Drops any receiver left from an earlier join so only one is registered, and the new
            // one watches for this ssid.
            if(wifiStateReceiver != null) {
                context.unregisterReceiver(wifiStateReceiver);
                wifiStateReceiver = null;
            }
            wifiStateReceiver = new WifiStateReceiver(ssid);
            // Registered before the join starts so the STATE_CHANGE broadcast for it is not
            // missed; this receiver is the only place connectSucceeded becomes true.
            IntentFilter wifiStateFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
            context.registerReceiver(wifiStateReceiver, wifiStateFilter);
            // Below Android Q the join writes a WifiConfiguration and enables it through
            // WifiManager; from Q on it goes through a NetworkRequest with a WifiNetworkSpecifier.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                WifiConfiguration wifiConfig = new WifiConfiguration();
                // WifiConfiguration expects the SSID and passphrase wrapped in double quotes; a
                // null password gives an open-network profile with key management NONE.
                wifiConfig.SSID = String.format("\"%s\"", ssid);
                if(password != null) {
                    wifiConfig.preSharedKey = String.format("\"%s\"", password);
                } else {
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }
                // Saved profiles with the same quoted SSID are removed first, so the freshly added
                // profile with the current password is the one enabled.
                List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
                Iterator<WifiConfiguration> it = wifiList.iterator();
                while(it.hasNext()) {
                    WifiConfiguration config = it.next();
                    String configSSID = config.SSID;
                    if(configSSID.equals("\"" + ssid + "\"")) {
                        Log.d(TAG, "remove network id:  " + config.networkId);
                        wifiManager.removeNetwork(config.networkId);
                    }
                }
                networkId = wifiManager.addNetwork(wifiConfig);
                connectWifi(wifiManager, networkId);
                connectedSsid = ssid;
                // On this path binding is requested right after enabling the profile, without
                // waiting for the join to finish.
                bindToNetwork();
            } else {
                NetworkRequest nr = createNetworkRequest(true);
                // onAvailable only binds the process; it neither sets connectSucceeded nor
                // notifies lock, so success on this path still depends on WifiStateReceiver.
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        bindToNetwork();
                        super.onAvailable(network);
                    }

                    @Override
                    public void onUnavailable() {
                        // retry once without the stored BSSID before giving up
                        if(useBssid) {
                            // The same callback object is registered again with a request that has
                            // no BSSID; if that request also fails, the else branch notifies lock
                            // and ends the 30 s wait early with connectSucceeded still false.
                            NetworkRequest networkRequest = createNetworkRequest(false);
                            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            connectivityManager.requestNetwork(networkRequest, this);
                            useBssid = false;
                        } else {
                            synchronized(lock) {
                                lock.notify();
                            }
                        }
                        super.onUnavailable();
                    }
                };
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.requestNetwork(nr, networkCallback);
            }
            // Blocks the background thread for at most 30000 ms; a notify or the timeout ends the
            // wait, and connectSucceeded then decides the result.
            synchronized(lock) {
                try {
                    lock.wait(30000);
                } catch(InterruptedException e) {
                    connectSucceeded = false;
                    e.printStackTrace();
                }

            }
            // The receiver is unregistered whatever the outcome, so a later broadcast cannot
            // change connectSucceeded.
            if(wifiStateReceiver != null) {
                context.unregisterReceiver(wifiStateReceiver);
                wifiStateReceiver = null;
                Log.d(TAG, "unregister wifiReceiver");
            }
            if(connectSucceeded) {
                Log.d(TAG, "SUCCESS");
                return true;
            } else {
                Log.d(TAG, "UNSUCCESS");
                // On failure each listener gets onDisconnected followed by onError with UNSUCCESS,
                // and initWifi then skips connectToEsp.
                removeListeners();
                synchronized(listeners) {
                    for(EspListener listener : listeners) {

                        if(listener != null) {
                            listener.onDisconnected();
                            listener.onError("UNSUCCESS");
                        }

                    }
                }
                return false;
            }
        }
    }

    /**
     * On the executor thread: waits 1 s, connects with a 3 s timeout, waits 0.5 s, starts
     * ReceiveThread, which keeps the connection. Listeners get onDisconnected only when the
     * connect fails.
     */
    private void connectToEsp() {
        Log.d(TAG, "communicateWithESP");
        executor.execute(new Runnable() {
            public void run() {
                // A fresh socket for each attempt; it reaches the shared field only after connect
                // succeeds, so a failed attempt leaves that field as it was.
                Socket socket = new Socket();
                connecting = true;
                try {
                    connected = false;
                    Thread.sleep(1000);

                    socket.connect(new InetSocketAddress(espHost, espPort), 3000);
                    EspWifiClient.this.socket = socket;
                    Thread.sleep(500);

                    EspWifiClient.ReceiveThread receiveThread = new EspWifiClient.ReceiveThread();
                    // ReceiveThread sets the read timeout and fills outputStream, so transmit has
                    // nowhere to write until that thread has run.
                    receiveThread.start();
                    removeListeners();
                    // connected is set after the receiver starts and before onConnected, so
                    // listeners see isConnected true inside the callback.
                    connected = true;
                    connecting = false;
                    synchronized(listeners) {
                        for(EspListener listener : listeners) {

                            if(listener != null) {
                                listener.onConnected();
                            }

                        }
                    }
                } catch(Exception e) {
                    // A failed connect or interrupted sleep gives each listener onError here and
                    // then onDisconnected in the finally block, in that order.
                    connected = false;
                    connecting = false;
                    Log.e(TAG, "ERROR: " + e.getMessage());
                    e.printStackTrace();
                    removeListeners();
                    synchronized(listeners) {
                        for(EspListener listener : listeners) {

                            if(listener != null) {
                                listener.onError("UNSUCCESFULL CONNECT");
                                Log.d(TAG, "UNSUCCESFULL CONNECT");
                            }

                        }
                    }
                } finally {
                    connecting = false;
                    removeListeners();
                    synchronized(listeners) {
                        for(EspListener listener : listeners) {

                            if(listener != null && !connected) {
                                listener.onDisconnected();
                            }

                        }

                    }
                    Log.d(TAG, "CONNECTION ENDED");
                }
            }
        });
    }

    /**
     * Marks the client disconnected first so transmit stops queuing writes, then closes the socket
     * and the stored output stream and clears the stream fields.
     */
    private void closeSocket() {
        Log.d(TAG, "closeSocket");
        connected = false;
        // If socket.close throws, the outer catch skips the stream cleanup and both stream fields
        // keep their values.
        try {
            if(socket != null) {
                socket.close();
                socket = null;
            }

            if(outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            outputStream = null;
            inputStream = null;

        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    // Removes every listener whose key matches a queued removal, then clears the queue.
    private void removeListeners() {
        // For each queued entry only the first listener with an equal key is removed: with
        // listeners A(k1), B(k2), C(k1) and one queued entry keyed k1, A goes and C stays. Null
        // entries on either side are passed over, and a NullPointerException from a null key is
        // logged and that listener skipped.
        synchronized(listeners) {
            Iterator<EspListener> iterator = pendingRemovals.iterator();
            while(true) {
                EspListener queued;
                boolean shouldRemove;
                int i;
                do {
                    if(!iterator.hasNext()) {
                        pendingRemovals.clear();
                        return;
                    }
                    queued = iterator.next();
                    shouldRemove = false;
                    i = 0;
                    while(true) {
                        if(i >= listeners.size()) {
                            break;
                        }
                        try {
                            EspListener l = listeners.get(i);
                            if(l != null) {
                                if(queued != null) {
                                    Object k = l.getKey();
                                    // Keys are compared with equals, so a queued object only needs
                                    // the same key as the listener it targets, not to be that
                                    // listener.
                                    if(k.equals(queued.getKey())) {
                                        shouldRemove = true;
                                        break;
                                    }
                                }
                            }
                        } catch(NullPointerException ex) {
                            Log.e(TAG, "NullPointerException in shouldRemoveListeners : " + ex.getMessage());
                        }
                        ++i;

                    }
                } while(!shouldRemove);

                // i still holds the matching index because the scan broke out before incrementing
                // it.
                listeners.remove(i);
            }
        }
    }

    /**
     * Requests a Wi-Fi network and, when one becomes available on M or later, binds the whole
     * process to it so that sockets opened afterwards, including the one in connectToEsp, use that
     * network.
     */
    private void bindToNetwork() {
        Log.i(TAG, "bindToNetwork");
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest requestBuilder = builder.build();
            connectivityManager.requestNetwork(requestBuilder, new ConnectivityManager.NetworkCallback() {
                public void onAvailable(Network network) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Clearing the old binding first means the process ends up bound to this
                        // network alone.
                        connectivityManager.bindProcessToNetwork(null);
                        connectivityManager.bindProcessToNetwork(network);
                    }
                }
            });
        }
    }

    /**
     * Removal is deferred: the entry is only queued here and removeListeners applies it before the
     * next broadcast, so calling this from inside a callback does not change the list being
     * iterated.
     */
    public void queueListenerRemoval(EspListener listener) {
        synchronized(this.listeners) {
            this.pendingRemovals.add(listener);
        }
    }

    /**
     * A null password hands off to initWifiWithEsp with a fixed host and port. Otherwise the join
     * and socket connect run in an AsyncTask, and connectToEsp runs only if Wi-Fi came on and the
     * join succeeded.
     */
    public void initWifi(String ssid, String password) {
        if(password == null) {
            this.initWifiWithEsp(ssid, "1.2.3.4", 88);
        } else {
            Log.d(TAG, "initWifi");
            this.ssid = ssid;
            this.password = password;
            AsyncTask<Object, Void, Object> connectToBscAsyncTask = new AsyncTask() {
                protected Object doInBackground(Object[] in) {
                    if(EspWifiClient.this.waitForWifiEnabled(20, 300) &&
                            EspWifiClient.this.connectToNetwork(EspWifiClient.this.ssid, EspWifiClient.this.password, 10000)) {
                        EspWifiClient.this.connectToEsp();
                    }
                    return null;
                }

                protected void onPreExecute() {
                    super.onPreExecute();
                    // onConnecting is posted to the main looper rather than called here, so
                    // listeners may receive it after doInBackground has already started.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            EspWifiClient.this.removeListeners();
                            synchronized(EspWifiClient.this.listeners) {
                                for(EspListener listener : EspWifiClient.this.listeners) {

                                    if(listener != null) {
                                        listener.onConnecting();
                                    }

                                }
                            }
                            Log.d(EspWifiClient.TAG, "CONNECTING");
                        }
                    });
                    // connected is cleared on the calling thread before the background work
                    // starts, so transmit queues nothing from here until the socket connects.
                    EspWifiClient.this.connected = false;
                }
            };
            connectToBscAsyncTask.execute();
        }

    }

    /**
     * Joins ssid as an open network, then connects the socket to host and port. Only espHost
     * depends on the join: espPort is assigned and connectToEsp runs even when Wi-Fi could not be
     * enabled or joined, and in that case the socket goes to the previous host.
     */
    public void initWifiWithEsp(String ssid, String host, int port) {
        Log.d(TAG, "initWifi");
        this.ssid = ssid;
        this.password = null;
        AsyncTask<Object, Void, Object> connectToBscAsyncTask = new AsyncTask() {
            protected Object doInBackground(Object[] in) {
                if(EspWifiClient.this.waitForWifiEnabled(20, 300) &&
                        EspWifiClient.this.connectToNetwork(EspWifiClient.this.ssid, null, 10000)) {
                    EspWifiClient.espHost = host;
                }

                EspWifiClient.espPort = port;
                EspWifiClient.this.connectToEsp();
                return null;
            }

            protected void onPreExecute() {
                super.onPreExecute();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        EspWifiClient.this.removeListeners();
                        synchronized(EspWifiClient.this.listeners) {
                            for(EspListener listener : EspWifiClient.this.listeners) {

                                if(listener != null) {
                                    listener.onConnecting();
                                }

                            }
                        }
                        Log.d(EspWifiClient.TAG, "CONNECTING");
                    }
                });
            }
        };
        connectToBscAsyncTask.execute();
    }

    /**
     * Queues the message with CRLF appended on the executor, behind any pending connect or earlier
     * writes. Returns false on every path, even when a write is queued; a failed write gives
     * listeners onError with Not Connected and onClosed, and clears connected.
     */
    public boolean transmit(String message) {
        if(this.connected) {
            Log.d(TAG, "wifi transmit: " + message);
            if(message == null) {
                return false;
            } else {
                this.executor.execute(new Runnable() {
                    public void run() {
                        // For example "SET 1" goes out as the bytes of "SET 1\r\n" in the platform
                        // default charset.
                        String terminated = new StringBuilder(message).append("\r\n").toString();
                        try {
                            // outputStream stays null until ReceiveThread fills it, so a write
                            // queued before then is dropped without any callback.
                            if(outputStream == null) {
                                return;
                            }
                            outputStream.write(terminated.getBytes());
                            outputStream.flush();
                        } catch(Exception e) {
                            EspWifiClient.this.removeListeners();
                            synchronized(EspWifiClient.this.listeners) {
                                for(EspListener listener : EspWifiClient.this.listeners) {

                                    if(listener != null) {
                                        listener.onError("Not Connected");
                                        listener.onClosed();
                                    }
                                }

                            }
                            Log.d(EspWifiClient.TAG, "NOT CONNECTED");
                            EspWifiClient.this.connected = false;
                            return;
                        }

                        try {
                            Thread.sleep(1L);
                        } catch(Exception e) {
                        }
                    }
                });
            }
        }
        return false;
    }

    /**
     * Returns the current SSID without its quotes, or an empty string when the system gives no
     * connection info.
     */
    public String getCurrentSsid() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo != null ? wifiInfo.getSSID().replace("\"", "") : "";

    }

    /**
     * Duplicates by equals are ignored, so adding the same listener twice leaves one entry.
     */
    public void addListener(EspListener listener) {
        synchronized(this.listeners) {
            if(!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    public String getConnectedSsid() {
        return this.connectedSsid;
    }

    /**
     * Unregisters the join receiver, logging the exception raised when it is no longer registered,
     * drops the Q+ network callback and closes the socket. With the socket closed and its field
     * null, the receive thread's pending or next read fails and the thread ends through its catch
     * and finally, where listeners get onError, onClosed and onReceiveEnded.
     */
    public void closeWifi() {
        Log.i(EspWifiClient.TAG, "closeWifi");
        if(this.wifiStateReceiver != null) {
            try {
                this.context.unregisterReceiver(this.wifiStateReceiver);
            } catch(IllegalArgumentException e) {
                Log.e(EspWifiClient.TAG, "IllegalArgumentException: " + e.getMessage());
            } catch(Exception e) {
                Log.e(EspWifiClient.TAG, "Exception: " + e.getMessage());
            }
            this.wifiStateReceiver = null;
        }

        if(this.networkCallback != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(this.networkCallback);
            }
            this.networkCallback = null;
        }
        this.closeSocket();
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isConnecting() {
        return this.connecting;
    }

    /**
     * Owns the read side of one connection: reads up to 4096 bytes at a time with a 1 s timeout,
     * hands raw bytes and split commands to listeners, and on each timeout reopens the socket.
     */
    private class ReceiveThread extends Thread {
        private byte[] buffer;
        private int bytesRead;
        private boolean stopRequested;
        private int timeoutCount;

        private ReceiveThread() {
            this.buffer = new byte[4096];
            this.bytesRead = 0;
            this.stopRequested = false;
            this.timeoutCount = 0;
        }

        public void run() {
            try {
                this.stopRequested = false;

                // The 1 s timeout turns a silent link into a SocketTimeoutException, which the
                // inner catch counts.
                EspWifiClient.this.socket.setSoTimeout(1000);

                // Publishing outputStream here is what lets writes queued by transmit reach the
                // socket.
                EspWifiClient.this.outputStream = EspWifiClient.this.socket.getOutputStream();

                while(!this.stopRequested) {
                    try {
                        // The stream is fetched from the socket field on every pass, so after a
                        // reopen the reads come from the new socket. A result of 0 or -1 is
                        // ignored and the loop reads again.
                        this.bytesRead = EspWifiClient.this.socket.getInputStream().read(this.buffer);

                        if(this.bytesRead > 0) {
                            // Any received data resets the count, so only consecutive timeouts
                            // count toward the limit.
                            this.timeoutCount = 0;
                            // Bytes are decoded as EUC-KR and passed to ResponseSplitter, whose
                            // held text carries a message cut across reads into the next call.
                            String str = new String(this.buffer, 0, this.bytesRead, "EUC-KR");
                            EspWifiClient.this.removeListeners();
                            List<String> commands = ResponseSplitter.splitMessages(str);

                            synchronized(EspWifiClient.this.listeners) {
                                for(EspListener listener : EspWifiClient.this.listeners) {
                                    if(listener != null) {
                                        // onData receives the shared buffer, which the next read
                                        // overwrites, so a listener must copy any bytes it keeps;
                                        // each listener gets the whole command list right after
                                        // its own onData.
                                        listener.onData(this.buffer, this.bytesRead);

                                        if(!commands.isEmpty()) {
                                            for(String command : commands) {
                                                Log.d(EspWifiClient.TAG, "wifi receive command: " + command);
                                                listener.onCommand(command);
                                            }
                                        }
                                    }

                                }

                            }
                        }
                    } catch(SocketTimeoutException e) {
                        // reopen the socket to the same endpoint; give up after too many timeouts
                        this.timeoutCount++;
                        if(EspWifiClient.this.outputStream != null) {
                            EspWifiClient.this.outputStream.flush();
                            EspWifiClient.this.outputStream.close();
                            EspWifiClient.this.outputStream = null;
                        }

                        if(!EspWifiClient.this.socket.isClosed()) {
                            EspWifiClient.this.socket.close();
                        }

                        // getInetAddress and getPort still return the old endpoint after close, so
                        // the new socket goes to the same host and port; this constructor connects
                        // without an explicit timeout.
                        EspWifiClient.this.socket = new Socket(EspWifiClient.this.socket.getInetAddress(), EspWifiClient.this.socket.getPort());
                        EspWifiClient.this.socket.setSoTimeout(1000);
                        EspWifiClient.this.outputStream = EspWifiClient.this.socket.getOutputStream();

                        Log.d(EspWifiClient.TAG, "ReadTimed out: " + this.timeoutCount);
                        // With the 1 s read timeout, the 11th consecutive timeout rethrows, so
                        // about 11 s of silence plus reconnect time ends the thread.
                        if(this.timeoutCount > 10) {
                            throw e;
                        }
                    }
                }
            } catch(Exception e) {
                // Any other exception, including the rethrown timeout, ends the loop and gives
                // listeners onError with SOCKET ERROR.
                e.printStackTrace();
                EspWifiClient.this.removeListeners();
                synchronized(EspWifiClient.this.listeners) {
                    for(EspListener listener : EspWifiClient.this.listeners) {
                        if(listener != null) {
                            listener.onError("SOCKET ERROR");
                        }
                    }

                }
                Log.d(EspWifiClient.TAG, "SOCKET ERROR");
            } finally {
                // On every exit listeners get onClosed and then onReceiveEnded, and only
                // afterwards is the socket closed and connected cleared.
                EspWifiClient.this.removeListeners();
                synchronized(EspWifiClient.this.listeners) {
                    for(EspListener listener : EspWifiClient.this.listeners) {
                        if(listener != null) {
                            listener.onClosed();
                            listener.onReceiveEnded();
                        }
                    }
                }
                Log.d(EspWifiClient.TAG, "CLOSEING RECEIVETHREAD");
                EspWifiClient.this.closeSocket();
            }

        }
    }

    /**
     * Watches Wi-Fi state broadcasts during a join; once the device holds an IP address on exactly
     * the quoted ssid, it records success and the access point's BSSID and wakes connectToNetwork.
     */
    private class WifiStateReceiver extends BroadcastReceiver {

        private String ssid;

        WifiStateReceiver(String ssid) {
            this.ssid = ssid;
        }

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
            if(networkInfo != null) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if(networkInfo.isConnected()) {
                    // Unlike the early check in connectToNetwork, this comparison is
                    // case-sensitive and needs the quotes; an IP address of 0 means none has been
                    // assigned yet.
                    if((wifiInfo.getIpAddress() != 0) && wifiInfo.getSSID().equals("\"" + ssid + "\"")) {
                        connectSucceeded = true;
                        // The stored BSSID is what createNetworkRequest(true) pins the next Q+
                        // request to.
                        AppSettings.openPreferences().setBssid(wifiInfo.getBSSID());
                        synchronized(lock) {
                            lock.notify();
                        }
                    }
                }
            }
        }
    }
}

/*
 * Stand-in for the Bluetooth scanner device and its companion service, which can't be had here.
 * It keeps the service state and the scanners it knows in memory: the on... methods are what the
 * companion service reports (installed, connected, an error, a scanner arriving or leaving), and
 * the pages read them back through getState and getScanners. Nothing is known until reported.
 */
package com.welviro.oetouch.scanner.service;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.welviro.oetouch.scanner.ScannerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class ScannerManager {

    /**
     * The package the companion app is installed and offered under.
     */
    static final String COMPANION_PACKAGE = "com.welviro.oetouch.scanner.companion";

    private static ScannerManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ScannerInfo> scanners = new ArrayList<ScannerInfo>();
    // Weak, so a page's adapter that is gone is not kept alive by the service.
    private final Set<ScannerListener> listeners =
            Collections.newSetFromMap(new WeakHashMap<ScannerListener, Boolean>());
    private boolean companionInstalled;
    private boolean connected;
    private Exception error;

    public static synchronized ScannerManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScannerManager(context.getApplicationContext());
        }
        return instance;
    }

    private ScannerManager(Context context) {
        this.context = context;
    }

    public synchronized ScannerState getState() {
        return new ScannerState(!companionInstalled, connected, error);
    }

    /**
     * The returned list is a live, read-only view: the listener is told when it changes.
     */
    public synchronized List<ScannerInfo> getScanners(ScannerListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
        return Collections.unmodifiableList(scanners);
    }

    /**
     * Opens the store page of the companion app, in the browser when no store app is there.
     */
    public void openPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + COMPANION_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + COMPANION_PACKAGE));
            context.startActivity(intent);
        }
    }

    /**
     * The companion service reports whether it is installed and connected, and its last error.
     * Scanners are only known while connected.
     */
    public synchronized void onServiceStateChanged(boolean companionInstalled, boolean connected, Exception error) {
        this.companionInstalled = companionInstalled;
        this.connected = companionInstalled && connected;
        this.error = error;
        if (!this.connected) {
            scanners.clear();
        }
        notifyListeners();
    }

    public synchronized void onScannerArrived(ScannerInfo scanner) {
        if (connected) {
            scanners.add(scanner);
            notifyListeners();
        }
    }

    public synchronized void onScannerRemoved(ScannerInfo scanner) {
        if (scanners.remove(scanner)) {
            notifyListeners();
        }
    }

    private void notifyListeners() {
        final List<ScannerListener> targets = new ArrayList<ScannerListener>(listeners);
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                for (ScannerListener listener : targets) {
                    listener.onDataChanged();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            mainHandler.post(notify);
        }
    }
}

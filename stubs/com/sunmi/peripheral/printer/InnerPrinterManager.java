package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the SUNMI printer library's service binder (the device's library is served by no
 * registry): binds callers to the in-process {@link StandInPrinter}.
 */
public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    /** Connects asynchronously, on the main looper as a service connection does. */
    public boolean bindService(Context context, InnerPrinterCallback callback) {
        StandInPrinter printer = StandInPrinter.get();
        printer.bind(callback);
        new Handler(Looper.getMainLooper()).post(() -> printer.connect(callback));
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback) {
        StandInPrinter.get().unbind(callback);
    }
}

package com.sunmi.peripheral.printer;

/**
 * Stand-in for the SUNMI printer library's result callback (the device's library is served by no
 * registry): what the {@link StandInPrinter} reports of a committed buffer.
 */
public abstract class InnerResultCallback {

    public abstract void onRunResult(boolean isSuccess);

    public abstract void onReturnString(String result);

    public abstract void onRaiseException(int code, String msg);

    public abstract void onPrintResult(int code, String msg);
}

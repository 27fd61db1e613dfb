package com.sunmi.peripheral.printer;

/**
 * Stand-in for the SUNMI printer library's connection callback (the device's library is served by
 * no registry): told when the in-process {@link StandInPrinter} connects or is cut off.
 */
public abstract class InnerPrinterCallback {

    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}

package com.sunmi.peripheral.printer;

import android.os.RemoteException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the SUNMI inner printer, a device: an in-process printer with a state, an open
 * buffer and the paper it has printed. Tests and the start set its state, the next print result
 * and a failing call, cut its connection and read its paper.
 */
public final class StandInPrinter implements SunmiPrinterService {
    /** The print result that reports success. */
    public static final int PRINTED = 0;

    private static StandInPrinter current = new StandInPrinter();

    private final Set<InnerPrinterCallback> bound = new LinkedHashSet<>();
    private final Set<InnerPrinterCallback> connected = new LinkedHashSet<>();
    private final StringBuilder paper = new StringBuilder();
    private StringBuilder buffer;
    private int state = 1;
    private Integer nextPrintResult = PRINTED;
    private String failingCall;

    static synchronized StandInPrinter get() {
        return current;
    }

    /** A new printer: ready, no paper printed, nobody bound. */
    public static synchronized StandInPrinter reset() {
        current = new StandInPrinter();
        return current;
    }

    /** 1 is ready; e.g. 4 is out of paper, 6 is cover open. */
    public synchronized void setState(int state) {
        this.state = state;
    }

    /** The code the next committed buffer reports; null reports no result at all. */
    public synchronized void setNextPrintResult(Integer code) {
        nextPrintResult = code;
    }

    /** Makes the service call of that name throw, as a dying service does; null for none. */
    public synchronized void failOn(String call) {
        failingCall = call;
    }

    public synchronized String paper() {
        return paper.toString();
    }

    /** How many callers are bound, connected or not. */
    public synchronized int boundCallers() {
        return bound.size();
    }

    /** Cuts the connection: each connected caller is told. */
    public void disconnect() {
        Set<InnerPrinterCallback> callbacks;
        synchronized (this) {
            callbacks = new LinkedHashSet<>(connected);
            connected.clear();
            bound.clear();
        }
        for (InnerPrinterCallback callback : callbacks) {
            callback.onDisconnected();
        }
    }

    synchronized void bind(InnerPrinterCallback callback) {
        bound.add(callback);
    }

    synchronized void unbind(InnerPrinterCallback callback) {
        bound.remove(callback);
        connected.remove(callback);
    }

    void connect(InnerPrinterCallback callback) {
        synchronized (this) {
            // Unbound before the connection came up.
            if (!bound.contains(callback)) return;
            connected.add(callback);
        }
        callback.onConnected(this);
    }

    private void check(String call) throws RemoteException {
        if (call.equals(failingCall)) throw new RemoteException("printer service died in " + call);
    }

    private void write(String text) {
        (buffer != null ? buffer : paper).append(text);
    }

    @Override
    public synchronized int updatePrinterState() throws RemoteException {
        check("updatePrinterState");
        return state;
    }

    @Override
    public synchronized void enterPrinterBuffer(boolean clean) throws RemoteException {
        check("enterPrinterBuffer");
        if (clean || buffer == null) buffer = new StringBuilder();
    }

    @Override
    public synchronized void exitPrinterBuffer(boolean commit) throws RemoteException {
        check("exitPrinterBuffer");
        if (commit && buffer != null) paper.append(buffer);
        buffer = null;
    }

    @Override
    public void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback callback)
            throws RemoteException {
        Integer result;
        synchronized (this) {
            check("exitPrinterBufferWithCallback");
            String text = buffer == null ? "" : buffer.toString();
            buffer = null;
            if (!commit) return;
            result = nextPrintResult;
            nextPrintResult = PRINTED;
            if (result != null && result == PRINTED) paper.append(text);
        }
        if (result == null) return;
        callback.onRunResult(true);
        callback.onPrintResult(result, result == PRINTED ? "printed" : "print failed");
    }

    @Override
    public synchronized void printerInit(InnerResultCallback callback) throws RemoteException {
        check("printerInit");
    }

    /** The paper keeps the text alone, so alignment and font size change nothing on it. */
    @Override
    public synchronized void setAlignment(int alignment, InnerResultCallback callback)
            throws RemoteException {
        check("setAlignment");
    }

    @Override
    public synchronized void setFontSize(float fontSize, InnerResultCallback callback)
            throws RemoteException {
        check("setFontSize");
    }

    @Override
    public synchronized void printText(String text, InnerResultCallback callback)
            throws RemoteException {
        check("printText");
        write(text);
    }

    @Override
    public synchronized void lineWrap(int lines, InnerResultCallback callback) throws RemoteException {
        check("lineWrap");
        write("\n".repeat(lines));
    }
}

package com.sunmi.peripheral.printer;

import android.os.RemoteException;

/**
 * Stand-in for the SUNMI inner printer's service interface (the device's library is served by no
 * registry): the calls the app makes, each able to fail as a remote service can.
 */
public interface SunmiPrinterService {

    int updatePrinterState() throws RemoteException;

    void enterPrinterBuffer(boolean clean) throws RemoteException;

    void exitPrinterBuffer(boolean commit) throws RemoteException;

    void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback callback) throws RemoteException;

    void printerInit(InnerResultCallback callback) throws RemoteException;

    void setAlignment(int alignment, InnerResultCallback callback) throws RemoteException;

    void setFontSize(float fontSize, InnerResultCallback callback) throws RemoteException;

    void printText(String text, InnerResultCallback callback) throws RemoteException;

    void lineWrap(int lines, InnerResultCallback callback) throws RemoteException;
}

/*
 * Exposes the SUNMI built-in printer service to JavaScript through getStatus, which reports
 * readiness, and printReceipt, which prints plain text. Binding starts at load and is retried by
 * both calls. The service arrives asynchronously in the connection callback, which stores it in
 * the printer field read by every call. printReceipt validates the text, claims the busy flag,
 * checks the state, sends the ticket in buffer mode and commits it with a result callback.
 * Whichever of that callback, a two-minute timeout or the exception path comes first settles the
 * call and frees busy, guarded by a per-print completed flag.
 */
package com.lorvilix.app;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plugin Capacitor exposant le service d'impression interne SUNMI à la
 * couche JavaScript de l'application.
 *
 * Le statut et les résultats sont toujours contrôlés avant de déclarer un
 * ticket imprimé.
 */
@CapacitorPlugin(name = "SunmiPrinter")
public class SunmiPrinterPlugin extends Plugin {

    /**
     * Volatile so a service set or cleared in the connection callbacks is seen by plugin calls on
     * other threads.
     */
    private volatile SunmiPrinterService printer;
    /**
     * Stays true from a successful bindService until disconnection or destroy, so bind does not
     * bind again while the connection is still pending.
     */
    private volatile boolean bound;
    /**
     * Allows one print at a time; every path in printReceipt that runs after claiming it also
     * resets it.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Main-looper handler that runs and cancels the print timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final InnerPrinterCallback connection = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            SunmiPrinterPlugin.this.printer = service;
        }

        @Override
        protected void onDisconnected() {
            SunmiPrinterPlugin.this.printer = null;
            SunmiPrinterPlugin.this.bound = false;
        }
    };

    @Override
    public void load() {
        bind();
    }

    /**
     * Synchronized so two callers cannot both pass the check and bind twice. An exception counts
     * as not bound, so the next call tries again.
     */
    private synchronized void bind() {
        if (bound || printer != null) return;
        try {
            bound = InnerPrinterManager.getInstance()
                .bindService(getContext(), connection);
        } catch (Exception ignored) {
            bound = false;
        }
    }

    /**
     * Maps a printer state code to the text shown to the user; 1 is the only code that getStatus
     * and printReceipt treat as ready.
     */
    private String stateMessage(int state) {
        switch (state) {
            case 1:
                return "Imprimante SUNMI prête.";
            case 2:
                return "L’imprimante démarre. Réessayez dans quelques secondes.";
            case 4:
                return "Papier manquant. Placez un rouleau thermique dans le SUNMI.";
            case 5:
                return "Imprimante trop chaude. Laissez-la refroidir.";
            case 6:
                return "Fermez le capot de l’imprimante.";
            case 7:
                return "Le coupe-papier est bloqué. Vérifiez l’imprimante.";
            case 9:
                return "Papier incompatible avec le mode de l’imprimante.";
            default:
                return "Imprimante indisponible (état " + state + "). Vérifiez le terminal.";
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        bind();
        // The connection is asynchronous, so the service can still be null right after bind; this
        // case resolves with ready false instead of rejecting.
        if (printer == null) {
            JSObject result = new JSObject();
            result.put("ready", false);
            result.put("model", Build.MODEL);
            result.put(
                "message",
                "Imprimante SUNMI non connectée. Patientez puis vérifiez à nouveau. "
                    + "Cette fonction nécessite un terminal SUNMI avec imprimante intégrée."
            );
            call.resolve(result);
            return;
        }

        try {
            int state = printer.updatePrinterState();
            JSObject result = new JSObject();
            result.put("ready", state == 1);
            result.put("state", state);
            result.put("model", Build.MODEL);
            result.put("message", stateMessage(state));
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Connexion à l’imprimante interrompue.", "PRINTER_DISCONNECTED");
        }
    }

    @PluginMethod
    public void printReceipt(PluginCall call) {
        String receipt = call.getString("text", "");
        // Rejects blank text, more than 16000 characters, or any control character other than tab
        // and line feed; (?s) lets the pattern scan across lines. For example, a CRLF line ending
        // is rejected because CR falls in 0x0B-0x1F.
        if (
            receipt.trim().isEmpty()
            || receipt.length() > 16000
            || receipt.matches("(?s).*[\\x00-\\x08\\x0B-\\x1F\\x7F].*")
        ) {
            call.reject("Le contenu du ticket est vide, trop long ou invalide.", "INVALID_RECEIPT");
            return;
        }

        // Local snapshot, so a disconnect that nulls the field mid-call cannot affect this print.
        SunmiPrinterService service = printer;
        if (service == null) {
            bind();
            call.reject("Imprimante SUNMI non connectée. Vérifiez son état avant d’imprimer.", "PRINTER_DISCONNECTED");
            return;
        }
        // A second print while one is pending is rejected, not queued.
        if (!busy.compareAndSet(false, true)) {
            call.reject("Une impression est déjà en cours.", "PRINTER_BUSY");
            return;
        }

        // Set by whichever of the callback, the timeout or the exception handler settles the call
        // first; the others then do nothing.
        AtomicBoolean completed = new AtomicBoolean(false);
        Runnable timeout = () -> {
            if (completed.compareAndSet(false, true)) {
                busy.set(false);
                call.reject(
                    "Résultat d’impression non confirmé. Vérifiez le papier sorti avant de réimprimer.",
                    "PRINT_UNCERTAIN"
                );
            }
        };

        InnerResultCallback callback = new InnerResultCallback() {
            private void finish(boolean ok, String message) {
                if (!completed.compareAndSet(false, true)) return;
                SunmiPrinterPlugin.this.handler.removeCallbacks(timeout);
                SunmiPrinterPlugin.this.busy.set(false);
                if (ok) {
                    JSObject result = new JSObject();
                    result.put("printed", true);
                    call.resolve(result);
                } else {
                    call.reject(message + " Vérifiez le ticket sorti avant de réimprimer.", "PRINT_FAILED");
                }
            }

            @Override
            public void onRunResult(boolean isSuccess) {
                // A true result is not final here; only onPrintResult with code 0 reports success.
                if (!isSuccess) finish(false, "L’imprimante a refusé le ticket.");
            }

            @Override
            public void onReturnString(String value) {}

            @Override
            public void onRaiseException(int code, String msg) {
                finish(false, "Erreur d’impression SUNMI (" + code + ").");
            }

            @Override
            public void onPrintResult(int code, String msg) {
                // Code 0 is the only success; any other code rejects with PRINT_FAILED.
                finish(code == 0, "Impression interrompue (" + code + ").");
            }
        };

        boolean bufferEntered = false;
        try {
            int state = service.updatePrinterState();
            if (state != 1) {
                // busy was already claimed, so this early exit must release it.
                busy.set(false);
                call.reject(stateMessage(state), "PRINTER_NOT_READY");
                return;
            }
            service.enterPrinterBuffer(true);
            bufferEntered = true;
            // The formatting and text calls pass no callback; their outcome reaches the page only
            // through the callback given when the buffer is exited.
            service.printerInit(null);
            service.setAlignment(0, null);
            service.setFontSize(24.0f, null);
            service.printText(receipt + "\n", null);
            service.lineWrap(3, null);
            // Posted before the commit so a result arriving during that call can already cancel
            // it; 120000 ms is two minutes.
            handler.postDelayed(timeout, 120000L);
            service.exitPrinterBufferWithCallback(true, callback);
        } catch (Exception e) {
            // Buffer mode is left only if it was entered, passing false instead of the true used
            // to commit above.
            if (bufferEntered) {
                try {
                    service.exitPrinterBuffer(false);
                } catch (Exception ignored) {}
            }
            handler.removeCallbacks(timeout);
            // The exception may come after the commit began, so the outcome is reported as
            // uncertain rather than failed, unless the callback or timeout already settled the
            // call.
            if (completed.compareAndSet(false, true)) {
                busy.set(false);
                call.reject(
                    "L’impression n’a pas pu être confirmée. Vérifiez le ticket avant de réimprimer.",
                    "PRINT_UNCERTAIN"
                );
            }
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Unbinds and clears both fields so a later bind starts from scratch; unbind errors are
        // ignored.
        try {
            InnerPrinterManager.getInstance().unBindService(getContext(), connection);
        } catch (Exception ignored) {}
        printer = null;
        bound = false;
    }
}

package com.lorvilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sunmi.peripheral.printer.StandInPrinter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SunmiPrinterPluginTest {
    private StandInPrinter printer;
    private AppHost app;

    @Before
    public void start() {
        printer = StandInPrinter.reset();
        app = new AppHost();
    }

    @After
    public void stop() {
        app.destroy();
    }

    private JSONObject status() throws Exception {
        return app.call("SunmiPrinter", "getStatus", "{}");
    }

    private JSONObject print(String text) throws Exception {
        return app.call("SunmiPrinter", "printReceipt", new JSONObject().put("text", text).toString());
    }

    /**
     * Fails the test unless the call was rejected, then returns the rejection's code.
     */
    private static String errorCode(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    @Test
    public void statusReportsConnectionAndPrinterState() throws Exception {
        JSONObject ready = status().getJSONObject("data");
        assertTrue(ready.getBoolean("ready"));
        assertEquals(1, ready.getInt("state"));
        assertEquals("Imprimante SUNMI prête.", ready.getString("message"));

        printer.setState(4);
        JSONObject noPaper = status().getJSONObject("data");
        assertFalse(noPaper.getBoolean("ready"));
        assertTrue(noPaper.getString("message").startsWith("Papier manquant"));

        printer.failOn("updatePrinterState");
        assertEquals("PRINTER_DISCONNECTED", errorCode(status()));
    }

    @Test
    public void connectionIsForgottenOnDisconnectAndBoundAgain() throws Exception {
        // disconnect clears both the connected and the bound callers and tells each connected one,
        // so the plugin has no service for the next call.
        printer.disconnect();
        JSONObject notConnected = status().getJSONObject("data");
        assertFalse(notConnected.getBoolean("ready"));
        assertTrue(notConnected.getString("message").contains("non connectée"));
        // That call bound again: the connection is up by the next one.
        assertTrue(status().getJSONObject("data").getBoolean("ready"));

        printer.disconnect();
        // Printing without a connection rejects, while getStatus resolves with ready false. The
        // retry works because the rejected call bound again.
        assertEquals("PRINTER_DISCONNECTED", errorCode(print("Ticket")));
        assertTrue(print("Ticket").getJSONObject("data").getBoolean("printed"));

        app.destroy();
        assertEquals(0, printer.boundCallers());
        // Gives the test a live activity again, so the @After destroy does not act on the one just
        // destroyed.
        app = new AppHost();
    }

    @Test
    public void printsTheReceiptInOneCommittedBuffer() throws Exception {
        JSONObject answer = print("PHARMA CONTROL\nDoliprane 1000\t2 x 2,18");
        assertTrue(answer.getJSONObject("data").getBoolean("printed"));
        assertEquals("PHARMA CONTROL\nDoliprane 1000\t2 x 2,18\n\n\n\n", printer.paper());
    }

    @Test
    public void rejectsInvalidReceiptsAndUnreadyPrinters() throws Exception {
        assertEquals("INVALID_RECEIPT", errorCode(print(" \n ")));
        assertEquals("INVALID_RECEIPT", errorCode(print("Ligne 1\r\nLigne 2")));
        assertEquals("INVALID_RECEIPT", errorCode(print("x".repeat(16001))));

        printer.setState(6);
        JSONObject coverOpen = print("Ticket");
        assertEquals("PRINTER_NOT_READY", errorCode(coverOpen));
        assertEquals("Fermez le capot de l’imprimante.", coverOpen.getJSONObject("error").getString("message"));
        assertEquals("", printer.paper());
    }

    @Test
    public void failedPrintResultRejects() throws Exception {
        printer.setNextPrintResult(3);
        assertEquals("PRINT_FAILED", errorCode(print("Ticket")));
    }

    @Test
    public void unconfirmedPrintKeepsThePrinterBusyUntilItsTimeout() throws Exception {
        // A null result makes the commit report nothing, so the first print gets no answer and
        // holds the printer.
        printer.setNextPrintResult(null);
        assertNull(print("Ticket 1"));
        assertEquals("PRINTER_BUSY", errorCode(print("Ticket 2")));

        app.advance(120000);
        // The first call through this host has callback id "1". Once 120000 ms pass with no print
        // result, it is rejected as uncertain.
        assertEquals("PRINT_UNCERTAIN", errorCode(app.answer("1")));
        assertTrue(print("Ticket 3").getJSONObject("data").getBoolean("printed"));
    }

    @Test
    public void failureAfterBufferingDropsTheBuffer() throws Exception {
        printer.failOn("lineWrap");
        assertEquals("PRINT_UNCERTAIN", errorCode(print("Ticket")));
        assertEquals("", printer.paper());
        printer.failOn(null);
        print("Suivant");
        // Only the second ticket is on the paper: the first ticket's buffered text never reaches
        // it.
        assertEquals("Suivant\n\n\n\n", printer.paper());
    }
}

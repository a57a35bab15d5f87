/*
 * Drives AndroidTerminal under Robolectric against a LocalGateway: it loads the settings, connects
 * a paired Bluetooth reader and runs a sale. It then checks the callbacks and the form the gateway
 * last received. The listener is a dynamic proxy that queues every callback with its arguments,
 * and await pumps the main looper until a callback of a given name is in that queue. Each test
 * builds a new gateway and sets its answer before connecting. connectReader must finish before
 * processSale is called.
 */
package com.elvevo.core.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.LocalGateway;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.SignatureCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TerminalEventsTest {

    /**
     * Records each listener call as {method name, arguments...}.
     */
    private final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    /**
     * equals, hashCode and toString answer by identity or with a fixed text here, so they are
     * never queued as callbacks.
     */
    private final CoreAPIListener listener = (CoreAPIListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{CoreAPIListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("equals")) return proxy == args[0];
                if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                if (method.getName().equals("toString")) return "listener";
                // A method with no arguments gives null args, so its entry holds only the name;
                // otherwise index 1 is the first argument.
                Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                call[0] = method.getName();
                if (args != null) System.arraycopy(args, 0, call, 1, args.length);
                calls.add(call);
                return null;
            });

    /**
     * Runs the main looper, where AndroidListener and the reader deliver, until the listener gets this call.
     */
    private Object[] await(String name) throws InterruptedException {
        // Up to 3000 rounds. Each one advances the looper clock by 100 ms and sleeps 10 ms of real
        // time, so work on other threads can go on.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Searches everything queued so far, so a callback delivered before await began is
            // found too. When a name was called twice, the first one queued is returned.
            for (Object[] call : calls) {
                if (call[0].equals(name)) return call;
            }
            Thread.sleep(10);
        }
        // The failure message lists every callback received, to show what came instead.
        StringBuilder got = new StringBuilder();
        for (Object[] call : calls) got.append(java.util.Arrays.toString(call)).append(' ');
        throw new AssertionError(name + " not delivered; got " + got);
    }

    /**
     * Sets the terminal up against the gateway and connects the paired reader as CardReaderUtil
     * does: discover, pick the first reader, wait for DEVICE_CONNECTED.
     */
    private AndroidTerminal connectReader(LocalGateway gateway) throws Exception {
        AndroidTerminal terminal = new AndroidTerminal(listener);
        terminal.setContext(RuntimeEnvironment.getApplication());
        terminal.setUrl(gateway.url());
        terminal.setApiKey("secret-key");
        terminal.initWithConfiguration("120615000001", new PlatformImpl());
        // Settings must arrive before the reader is set up.
        await("onSettingsRetrieved");

        // Grants the Bluetooth permissions and makes a single bonded device, so discovery offers
        // exactly one reader.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice reader = adapter.getRemoteDevice("00:0B:CE:52:57:32");
        shadowOf(reader).setName("WP3-0001");
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));

        HashMap<String, Object> params = new HashMap<>();
        params.put("emvType", CoreEmvType.STANDARD);
        terminal.initDevice(DeviceEnum.BBPOSDEVICE, DeviceConnectionType.BLUETOOTH, params);
        // Index 1 is the callback's first argument, here the list of found devices; its single
        // entry is the one selected at index 0 next.
        assertEquals(1, ((ArrayList<?>) await("onSelectBTDevice")[1]).size());
        terminal.selectBTDevice(0);
        assertEquals(DeviceEnum.BBPOSDEVICE, await("onDeviceConnected")[1]);
        assertEquals(DeviceEnum.BBPOSDEVICE, terminal.getDevice());
        return terminal;
    }

    private static CoreSale sale(CoreTransactionInputMethod inputMethod) {
        // A 10.00 sale with MANUAL signature collection; only the input method varies between the
        // tests.
        CoreSale sale = new CoreSale(new BigDecimal("10.00"));
        sale.setSignatureCollection(SignatureCollection.MANUAL);
        sale.setTransactionInputMethod(inputMethod);
        return sale;
    }

    @Test
    public void chipSaleOnTheConnectedReaderReachesTheListener() throws Exception {
        try (LocalGateway gateway = new LocalGateway()) {
            // Set before connectReader, so every request the gateway gets in this test, not just
            // the sale, receives this JSON.
            gateway.answer = "{\"transaction_approved\":\"true\",\"transaction_id\":\"000000000777\",\"transaction_amount\":\"10.00\",\"entry_mode\":\"emv\"}";
            AndroidTerminal terminal = connectReader(gateway);

            // The reader takes the inserted card online, hands the host's answer back to the card
            // and then finishes the sale.
            terminal.processSale(sale(CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP));
            CoreSaleResponse response = (CoreSaleResponse) await("onSaleResponse")[1];
            assertEquals("A", response.getCode());
            assertEquals("000000000777", response.getUniqueRef());
            // form holds the fields of the last request the gateway received, read here after the
            // sale response.
            assertEquals("10.00", gateway.form.get("transaction_amount"));
            assertTrue(gateway.form.get("card_tracks").contains("Entry=\"EMV\""));
        }
    }

    @Test
    public void swipeSignedOnPaperGoesOnlineWithoutAskingForASignature() throws Exception {
        try (LocalGateway gateway = new LocalGateway()) {
            gateway.answer = "{\"transaction_approved\":\"true\",\"transaction_id\":\"000000000778\",\"entry_mode\":\"swiped\"}";
            AndroidTerminal terminal = connectReader(gateway);

            terminal.processSale(sale(CoreTransactionInputMethod.SWIPE));
            assertEquals("A", ((CoreSaleResponse) await("onSaleResponse")[1]).getCode());
            assertTrue(gateway.form.get("card_tracks").contains("Entry=\"SWIPE\""));
            // JUnit runs each test on a new instance, so the queue holds only this test's
            // callbacks.
            for (Object[] call : calls) {
                assertNotEquals("onSignatureRequired", call[0]);
            }
        }
    }
}

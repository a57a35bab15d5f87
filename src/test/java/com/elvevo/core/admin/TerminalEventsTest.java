package com.elvevo.core.admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.LocalGateway;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceEnum;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TerminalEventsTest {

    /**
     * Records each listener call as {method name, arguments...}.
     */
    private final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    private final CoreAPIListener listener = (CoreAPIListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{CoreAPIListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("equals")) return proxy == args[0];
                if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                if (method.getName().equals("toString")) return "listener";
                Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                call[0] = method.getName();
                if (args != null) System.arraycopy(args, 0, call, 1, args.length);
                calls.add(call);
                return null;
            });

    /**
     * Runs the main looper, where AndroidListener delivers, until the listener gets this call.
     */
    private Object[] await(String name) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] call : calls) {
                if (call[0].equals(name)) return call;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(name + " not delivered; got " + calls.size() + " calls");
    }

    @Test
    public void saleResultAndDeviceConnectedReachTheListener() throws Exception {
        try (LocalGateway gateway = new LocalGateway()) {
            gateway.answer = "{\"transaction_approved\":\"true\",\"transaction_id\":\"000000000777\",\"transaction_amount\":\"10.00\"}";
            AndroidTerminal terminal = new AndroidTerminal(listener);
            terminal.setUrl(gateway.url());
            terminal.setApiKey("secret-key");
            terminal.setTerminalId("120615000001");
            terminal.setCurrency(Currency.USD);

            // A keyed sale goes to the gateway worker; with no device its answer goes to the app.
            terminal.processSale(new Gson().fromJson("{\"amount\":10,\"cardNumber\":\"4111111111111111\",\"expiryDate\":\"1230\"}", CoreSaleKeyed.class));
            CoreSaleResponse response = (CoreSaleResponse) await("onSaleResponse")[1];
            assertEquals("A", response.getCode());
            assertEquals("000000000777", response.getUniqueRef());

            HashMap<String, String> deviceInfo = new HashMap<>();
            deviceInfo.put("serialNumber", "WP123");
            HashMap<String, Object> connected = new HashMap<>();
            connected.put("device", DeviceEnum.BBPOSDEVICE);
            connected.put("deviceInfo", deviceInfo);
            terminal.sendDeviceConnected(connected);
            Object[] call = await("onDeviceConnected");
            assertEquals(DeviceEnum.BBPOSDEVICE, call[1]);
            assertEquals(deviceInfo, call[2]);
            assertEquals(DeviceEnum.BBPOSDEVICE, terminal.getDevice());
        }
    }
}

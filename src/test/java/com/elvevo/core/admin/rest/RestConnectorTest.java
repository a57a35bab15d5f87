/*
 * Sends keyed sales through RestConnector.sendSale to a LocalGateway. It checks the posted form
 * and the hash that signs it, and how a gateway error becomes a CoreException. It also checks that
 * a sale missing its card number is refused before anything is sent. Each test opens its own
 * gateway and builds a terminal pointed at it.
 */
package com.elvevo.core.admin.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.elvevo.core.CoreCustomField;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.LocalGateway;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.Currency;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.Collections;

public class RestConnectorTest {

    private static CoreSale keyedSale() {
        // Gson builds the keyed sale from JSON; the amount 10 is posted as 10.00.
        CoreSale sale = new Gson().fromJson("{\"amount\":10,\"cardNumber\":\"4111111111111111\",\"expiryDate\":\"1230\"}", CoreSaleKeyed.class);
        // The custom field is posted as a form field of its own, group=POS.
        sale.setCustomFields(Collections.singletonList(new CoreCustomField("group", "POS")));
        return sale;
    }

    private static CoreTerminal terminal(LocalGateway gateway) {
        // The account id doubles as the account_id field and the first part of the hashed text.
        CoreTerminal terminal = new CoreTerminal("120615000001", gateway.url());
        terminal.setApiKey("secret-key");
        terminal.setCurrency(Currency.USD);
        return terminal;
    }

    @Test
    public void saleIsPostedWithItsFieldsAndHash() throws Exception {
        try (LocalGateway gateway = new LocalGateway()) {
            gateway.answer = "{\"transaction_approved\":\"true\",\"transaction_id\":\"000000000123\",\"transaction_amount\":\"10.00\"}";

            CoreSaleResponse response = RestConnector.sendSale(keyedSale(), terminal(gateway));

            assertEquals("A", response.getCode());
            // Sales are posted to this versioned path under the gateway's root.
            assertEquals("/qsapi/3.8/", gateway.path);
            assertEquals("120615000001", gateway.form.get("account_id"));
            assertEquals("SALE", gateway.form.get("transaction_type"));
            assertEquals("CARD", gateway.form.get("tender_type"));
            assertEquals("10.00", gateway.form.get("transaction_amount"));
            assertEquals("4111111111111111", gateway.form.get("card_number"));
            assertEquals("1230", gateway.form.get("card_expiration"));
            assertEquals("POS", gateway.form.get("group"));
            assertEquals("JSON", gateway.form.get("response_format"));
            // Signed with a hash instead of the key itself.
            assertFalse(gateway.form.containsKey("api_accesskey"));
            // The expected hash is recomputed from the account id, the key and the timestamp the
            // client itself posted, joined by commas. This keeps the test independent of the
            // clock.
            assertEquals(CoreUtil.generateSha256("120615000001,secret-key," + gateway.form.get("timestamp")), gateway.form.get("hash"));
        }
    }

    @Test
    public void gatewayErrorBecomesCoreException() throws Exception {
        try (LocalGateway gateway = new LocalGateway()) {
            // An error answer carrying code 20012 and its text.
            gateway.answer = "{\"error\":true,\"error_code\":\"20012\",\"error_message\":\"Invalid api key\"}";
            try {
                RestConnector.sendSale(keyedSale(), terminal(gateway));
                fail();
            } catch (CoreException e) {
                assertEquals(CoreError.ERROR_INVALID_API_KEY, e.getError());
                // The message is the gateway's code and text joined by a hyphen.
                assertEquals("20012-Invalid api key", e.getMessage());
                // getErrorFrom tags which operation failed, here the sale.
                assertEquals("ERROR_SALE", e.getErrorFrom());
            }
        }
    }

    @Test
    public void saleWithoutCardNumberIsNotSent() throws Exception {
        try (LocalGateway gateway = new LocalGateway()) {
            try {
                // This overload takes the sale as JSON; an empty cardNumber counts as missing.
                RestConnector.sendSale("{\"amount\":10,\"expiryDate\":\"1230\",\"cardNumber\":\"\"}", terminal(gateway));
                fail();
            } catch (CoreException e) {
                assertEquals(CoreError.VALIDATION_ERROR, e.getError());
                assertEquals("Missing field: cardNumber", e.getMessage());
                // path is still null, so validation failed before any request reached the gateway.
                assertEquals(null, gateway.path);
            }
        }
    }
}

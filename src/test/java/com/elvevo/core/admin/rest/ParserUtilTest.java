/*
 * Checks ParserUtil.parse, which fills a given CoreSaleResponse from the gateway's JSON, for
 * approved, declined and null-valued answers. It also checks CoreUtil.convertToTLV, which builds
 * from that response the TLV handed back to the card reader.
 */
package com.elvevo.core.admin.rest;

import static org.junit.Assert.assertEquals;

import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.common.enums.AvsResponseCode;

import org.junit.Test;

import java.math.BigDecimal;

public class ParserUtilTest {

    @Test
    public void approvedChipAnswerGivesResponseAndOnlineResultForTheReader() {
        // parse takes the response to fill, and its result is cast back to CoreSaleResponse.
        CoreSaleResponse response = (CoreSaleResponse) ParserUtil.parse("{\"transaction_approved\":\"true\","
                + "\"transaction_id\":\"000000000123\",\"authorization_code\":\"A1B2C3\",\"transaction_amount\":\"12.50\","
                + "\"authorization_message\":\"APPROVED\",\"last4\":\"1111\",\"card_brand\":\"VISA\",\"entry_mode\":\"emv\","
                + "\"emv_tags\":\"<icc _8a='3030' _91='0102030405060708'/>\"}", new CoreSaleResponse());

        assertEquals("A", response.getCode());
        assertEquals("000000000123", response.getUniqueRef());
        // BigDecimal.equals compares scale, so the amount must keep its two decimals: 12.50, not
        // 12.5.
        assertEquals(new BigDecimal("12.50"), response.getAuthorizedAmount());
        // Only last4 is sent, and the number comes back as twelve asterisks then 1111, sixteen
        // characters in all.
        assertEquals("************1111", response.getCardNumber());
        // The gateway's tags go back to the chip as TLV.
        assertEquals("8A02303091080102030405060708", CoreUtil.convertToTLV(response, false, null).getTlv());
    }

    @Test
    public void declinedAnswerGivesCodeD() {
        CoreSaleResponse response = (CoreSaleResponse) ParserUtil.parse("{\"transaction_approved\":\"false\","
                + "\"transaction_id\":\"000000000124\",\"authorization_message\":\"DECLINED\",\"entry_mode\":\"swiped\"}",
                new CoreSaleResponse());

        assertEquals("D", response.getCode());
        // The description is taken from authorization_message.
        assertEquals("DECLINED", response.getDescription());
        // Without tags the reader is told "05", declined.
        assertEquals("8A023035", CoreUtil.convertToTLV(response, false, null).getTlv());
    }

    @Test
    public void nullValuesCountAsMissingAndAnUnknownCvvCodeKeepsTheAvsCode() {
        // transaction_amount is a JSON null and cvv2_response holds X; parsing still succeeds and
        // the AVS value Y is kept.
        CoreSaleResponse response = (CoreSaleResponse) ParserUtil.parse("{\"transaction_approved\":\"true\","
                + "\"transaction_id\":\"000000000125\",\"transaction_amount\":null,\"entry_mode\":\"swiped\","
                + "\"cvv2_response\":\"X\",\"avs_response\":\"Y\"}", new CoreSaleResponse());

        assertEquals("A", response.getCode());
        assertEquals(AvsResponseCode.Y, response.getAVSResponseCode());
    }
}

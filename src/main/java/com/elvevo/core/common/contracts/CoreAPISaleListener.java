/*
 * Sale callbacks all return void, so whatever the app supplies in answer, such as an amount, a PIN
 * or a DCC choice, goes back through a separate call, while errors arrive through the inherited
 * onError.
 */
package com.elvevo.core.common.contracts;

import java.util.HashMap;
import com.elvevo.core.CoreBinLookupResponse;
import com.elvevo.core.CoreDccInquiryResponse;
import com.elvevo.core.CoreLoyaltyCardData;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.common.enums.RequestManualEntryType;
import com.elvevo.core.common.enums.RequestPinType;

/**
 * Sale events: the result, and the steps where the app must give something (amount, signature, PIN, card data).
 */
public interface CoreAPISaleListener extends CoreAPIErrorListener {
    void onSaleResponse(CoreSaleResponse response);
    void onRequestDccSelection(CoreDccInquiryResponse response);
    void onSignatureRequired(CoreSignature signature);
    void onRequestSetAmount(CoreSale sale);
    void onRequestCashBackSetAmount(CoreSale sale);
    void onLoyaltyCardDataRetrieved(CoreLoyaltyCardData loyaltyCardData);
    /**
     * The gift card fields arrive as a String map, together with the sale they belong to.
     */
    void onGiftCardDataReturned(HashMap<String, String> giftCardData, CoreSale sale);
    void onOfflineSaleRequest(CoreSale sale);
    void onBalanceInquiryRetrieved(CoreResponse response);
    /**
     * pinType is one of the RequestPinType steps: PIN_STARTED, CHARACTER_ADDED, CHARACTER_REMOVED,
     * PIN_FINISHED or PIN_LAYOUT.
     */
    void onRequestPin(RequestPinType pinType);
    void onRequestExpiryDate();
    /**
     * RequestManualEntryType has no constants, so type can only be null here.
     */
    void onRequestManualEntry(RequestManualEntryType type, String data);
    void onRequestCVV();
    void onRequestSurchargeConfirm(CoreBinLookupResponse response);
}

/*
 * Stand-in for com.pax.poslink.PosLink of PAX POSLink (PAX ships it as a vendor jar, no registry
 * serves it). It plays one PAX terminal with one test card, reached through the CommSetting: a
 * Bluetooth MAC address or a TCP address and port. ProcessTrans answers the requests set: INIT
 * with the terminal's model and serial number (drawn from its address), a credit SALE approved
 * for the amount sent once the customer presents the card a second later. CancelTrans from
 * another thread aborts a sale still waiting for the card.
 */
package com.pax.poslink;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PosLink {

    private static final long CUSTOMER_DELAY_MS = 1000;
    private static final int CREDIT = 1;

    public String appDataFolder;
    public ManageRequest ManageRequest;
    public PaymentRequest PaymentRequest;
    public ManageResponse ManageResponse;
    public PaymentResponse PaymentResponse;

    private CommSetting _commSetting;
    private volatile CountDownLatch _cancel = new CountDownLatch(1);

    public PosLink(Context context) {
    }

    public void SetCommSetting(CommSetting commSetting) {
        _commSetting = commSetting;
    }

    /** Sends the requests set to the terminal and blocks until it answers; the requests are then cleared. */
    public ProcessTransResult ProcessTrans() {
        String address = _address();
        if (address == null) {
            return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR);
        }
        String serial = "53" + String.valueOf(Math.abs(address.hashCode()) % 100000000L);
        if (ManageRequest != null) {
            ManageResponse = new ManageResponse();
            boolean init = ManageRequest.TransType == com.pax.poslink.ManageRequest.INIT;
            ManageResponse.ResultCode = init ? "000000" : "100003";
            ManageResponse.ResultTxt = init ? "OK" : "TRANS TYPE NOT SUPPORTED";
            if (init) {
                ManageResponse.ModelName = "D190";
                ManageResponse.SN = serial;
            }
            ManageRequest = null;
        }
        if (PaymentRequest != null) {
            PaymentResponse = _sale(PaymentRequest, serial);
            PaymentRequest = null;
        }
        return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.OK);
    }

    /** Aborts a sale that still waits for the card. */
    public void CancelTrans() {
        _cancel.countDown();
    }

    private PaymentResponse _sale(PaymentRequest request, String serial) {
        PaymentResponse response = new PaymentResponse();
        if (request.TransType != com.pax.poslink.PaymentRequest.SALE || request.TenderType != CREDIT) {
            response.ResultCode = "100003";
            response.ResultTxt = "TRANS TYPE NOT SUPPORTED";
            return response;
        }
        if (request.Amount == null || !request.Amount.matches("\\d+") || Long.parseLong(request.Amount) <= 0) {
            response.ResultCode = "100001";
            response.ResultTxt = "INVALID AMOUNT";
            return response;
        }
        _cancel = new CountDownLatch(1);
        try {
            if (_cancel.await(CUSTOMER_DELAY_MS, TimeUnit.MILLISECONDS)) {
                response.ResultCode = "100002";
                response.ResultTxt = "ABORTED";
                return response;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String digest = _digest(serial + request.ECRRefNum + request.Amount);
        response.ResultCode = "000000";
        response.ResultTxt = "OK";
        response.CardType = "VISA";
        response.BogusAccountNum = "0010";
        response.PaymentEmvTag = new PaymentResponse.PaymentEmvTag();
        response.PaymentEmvTag.Ac = digest.substring(0, 16).toUpperCase();
        response.PaymentEmvTag.Aip = "3C00";
        response.PaymentEmvTag.Tc = digest.substring(16, 32).toUpperCase();
        response.PaymentTransInfo = new PaymentResponse.PaymentTransInfo();
        response.PaymentTransInfo.SN = serial;
        return response;
    }

    /** The terminal's address from the comm setting, or null when it names none. */
    private String _address() {
        if (_commSetting == null) {
            return null;
        }
        if ("BLUETOOTH".equals(_commSetting._type)) {
            return _commSetting._macAddr == null || _commSetting._macAddr.isEmpty() ? null : _commSetting._macAddr;
        }
        if ("TCP".equals(_commSetting._type)) {
            return _commSetting._destIP == null || _commSetting._destIP.isEmpty() ? null : _commSetting._destIP + ":" + _commSetting._destPort;
        }
        return null;
    }

    private static String _digest(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Sends card transactions for a terminal over HTTP(S) and turns the replies, or any failure, into
 * core response types or a CoreException. A request object is validated, serialized by ParserUtil,
 * and posted through doPost and doHttpRequest. processJsonErrors then screens the reply, and
 * ParserUtil parses it back into a response object. Every caught exception goes to
 * processException, which always throws. Approved sales, refunds and reversals (code "A") also
 * send a best-effort analytics notification whose failures are only logged. Settings come from a
 * fixed embedded JSON document, and many operations do nothing but throw a not-supported
 * CoreError.
 */
package com.elvevo.core.admin.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.elvevo.core.CoreBalanceInquiryEbt;
import com.elvevo.core.CoreBinLookupRequest;
import com.elvevo.core.CoreBinLookupResponse;
import com.elvevo.core.CoreCloseBatchResponse;
import com.elvevo.core.CoreClosedBatchTransactionsFilter;
import com.elvevo.core.CoreClosedBatchesDataResponse;
import com.elvevo.core.CoreClosedBatchesSummaryFilter;
import com.elvevo.core.CoreDccInquiry;
import com.elvevo.core.CoreDccInquiryResponse;
import com.elvevo.core.CorePreAuthCapture;
import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleEmv;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSaleTrack;
import com.elvevo.core.CoreSecureCard;
import com.elvevo.core.CoreSecureCardResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTerminalUpdate;
import com.elvevo.core.CoreTransactionFilter;
import com.elvevo.core.CoreTransactionReports;
import com.elvevo.core.CoreTransactionSummary;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUpdate;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.common.CoreException;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.LogLevel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * All members are static. The only state is the two static fields below, plus the
 * connectionTimeout and ERROR_* context strings used unqualified here, which come from
 * RestConnectorBase.
 */
public class RestConnector extends RestConnectorBase
{
    /**
     * Gson instances are thread-safe, so this one converter serves every static call at once.
     */
    private static Gson gson = new Gson();
    /**
     * Fixed settings payload returned by requestSettings: empty application, certificate, tag, tax
     * and tip lists, USD currency and a fixed set of feature flags. Editing it changes the
     * settings that every terminal receives.
     */
    private static String dummyJsonForPayconex = "{\n" +
            "  \"applications\": [],\n" +
            "  \"caCertificates\": [],\n" +
            "  \"revokedCaCertificates\": [],\n" +
            "  \"currency\": \"USD\",\n" +
            "  \"emvTags\": [],\n" +
            "  \"features\": {\n" +
            "    \"allowTip\": false,\n" +
            "    \"allowMsrFallback\": true,\n" +
            "    \"allowTax\": false,\n" +
            "    \"allowCardholderSignatureBypass\": false,\n" +
            "    \"avsCompulsory\": false,\n" +
            "    \"payconexSdk\": true,\n" +
            "    \"avsEnabled\": false,\n" +
            "    \"allowUnreferenced\": false,\n" +
            "    \"enableCardHolderReceipt\": true,\n" +
            "    \"allowKeyed\": true,\n" +
            "    \"allowSurcharges\": false,\n" +
            "    \"allowSurchargesForMobile\": false\n" +
            "  },\n" +
            "  \"merchantDetails\": {},\n" +
            "  \"taxList\": [],\n" +
            "  \"tipList\": []\n" +
            "}";

    // send sale
    public static CoreSaleResponse sendSale(String json, CoreTerminal terminal) throws CoreException, Exception {
        CoreSale sale;

        // Picks the sale subtype by a plain substring search of the raw JSON, in priority order:
        // EMV markers, then encrypted track data, then keyed-card fields, else the base CoreSale.
        // A key text anywhere in the JSON, even inside a value, selects that subtype. For example,
        // a payload holding both cardNumber and emvTags parses as CoreSaleEmv.
        if(json.contains("tlvString") || json.contains("emvTags")){
            sale = gson.fromJson(json, CoreSaleEmv.class);
        } else if(json.contains("encryptedTrackData")){
            sale = gson.fromJson(json, CoreSaleTrack.class);
        } else if (json.contains("cardNumber") || json.contains("encryptedData")) {
            sale = gson.fromJson(json, CoreSaleKeyed.class);
        } else {
            sale = gson.fromJson(json, CoreSale.class);
        }

        // Delegates to the object overload, so JSON callers and object callers share the same
        // validation, posting and analytics path.
        return sendSale(sale,terminal);
    }

    public static CoreSaleResponse sendSale(CoreSale sale, CoreTerminal terminal) throws CoreException, Exception {
        // Required-field validation throws before any network traffic and names the first missing
        // field in the message.
        CoreUtil.Validator validator = CoreUtil.validateFields(sale, true);
        if(validator.isError()){ throw new CoreException(validator.getErrorType(),"Missing field: " + validator.getMissingField(),ERROR_SALE); }
        validateTerminal(terminal);

        try {
            String json = ParserUtil.parse(sale, terminal);
            // doPost has already thrown for non-JSON replies and for error payloads other than
            // DECLINED, so a reply reaching this parser is either a success or a decline.
            CoreSaleResponse saleResponse = (CoreSaleResponse) ParserUtil.parse(doPost(terminal.getPayconexSaleUrl(), json), new CoreSaleResponse());
            // A null code raises NullPointerException here, which the catch below reports as
            // ERROR_UNKNOWN.
            if(saleResponse.getCode().equals("A")){
                // Only approvals are reported. notifyAnalytics catches its own errors, so the sale
                // response is still returned when the notification fails.
                notifyAnalytics(terminal, "SALE", sale.getAmount(), saleResponse.getUniqueRef());
            }
            return saleResponse;
        } catch (Exception e) {
            // processException always throws a CoreException, so control never reaches the null
            // return; that return only satisfies Java's definite-return rule.
            processException(e, ERROR_SALE);
        }
        return null;
    }

    /**
     * Posts a JSON record of an approved transaction to an analytics endpoint, carrying a SHA-256
     * digest of the hashed account id, type, minor-unit amount, currency, transaction id and time.
     * Every exception is caught and logged, never rethrown, so a notification can never fail or
     * delay the caller with an error.
     */
    private static void notifyAnalytics(CoreTerminal terminal, String transactionType, BigDecimal amount, String txnId)
    {
        try {
            String baseUrlAnalytics = "https://payments.provider.example/merchant/terminal/analytics/recordPayconexTransaction";
            // The live endpoint is used only when the terminal mode is LIVE; every other mode
            // targets the test endpoint.
            if(!terminal.getMode().equals(CoreMode.LIVE)){
                baseUrlAnalytics = "https://testpayments.provider.example/merchant/terminal/analytics/recordPayconexTransaction";
            }

            // Only a SHA-256 digest of the terminal id is sent, both as accountIdDigest and inside
            // the hashed string.
            String accountId = CoreUtil.generateSha256(terminal.getTerminalId());
            // The timestamp has second precision, no zone suffix and uses the default time zone.
            // The same nowAsISO string must feed both the body and the digest, or the two would
            // disagree.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.ENGLISH);
            String nowAsISO = sdf.format(new Date());
            // Rounds half-even to the currency exponent. With exponent 2, 10.005 becomes 10.00 and
            // 10.015 becomes 10.02.
            BigDecimal scaledAmount = amount.setScale(terminal.getCurrency().getExponent().intValue(), RoundingMode.HALF_EVEN);
            String currency = terminal.getCurrency().toString();
            // The digest input is colon-joined and starts with a colon, and it carries the amount
            // in minor units. For example, 12.34 with exponent 2 becomes 1234, giving
            // ":<accountDigest>:SALE:1234:<currency>:<txnId>:<time>".
            String toStringToSha = ":" + accountId + ":" + transactionType + ":" + (scaledAmount.multiply(BigDecimal.TEN.pow(terminal.getCurrency().getExponent().intValue()))).toBigInteger().toString() + ":" + currency + ":" + txnId + ":" + nowAsISO;
            String digest = CoreUtil.generateSha256(toStringToSha);

            JsonObject requestAnalytics = new JsonObject();
            requestAnalytics.addProperty("accountIdDigest", accountId);
            requestAnalytics.addProperty("dateTime", nowAsISO);
            requestAnalytics.addProperty("transactionType", transactionType);
            requestAnalytics.addProperty("transactionId", txnId);

            JsonObject amountObject = new JsonObject();
            // The body carries the scaled decimal amount (12.34), while the digest used the
            // minor-unit integer (1234).
            amountObject.addProperty("amount", scaledAmount);
            amountObject.addProperty("currency", currency);

            requestAnalytics.add("amount", amountObject);

            JsonObject hashObject = new JsonObject();
            hashObject.addProperty("messageDigestAlgorithm", "SHA_256");
            hashObject.addProperty("digest", digest);

            requestAnalytics.add("hash", hashObject);

            // Sent as a JSON POST: isGet is false and applicationJson is true.
            String response = doHttpRequest(requestAnalytics.toString(), baseUrlAnalytics,false, true);
            Type mapType = new TypeToken<Map<String, Object>>(){}.getType();
            // An empty reply makes fromJson return null, and the containsKey call then fails. Like
            // any other failure here, that ends in the catch below and is logged at info level.
            Map<String, Object> object = gson.fromJson(response, mapType);
            if(object.containsKey("code") && object.get("code").equals("OK")){
                AdminLogger.getInstance().log("Transaction notification OK", LogLevel.LEVEL_INFO);
            } else {
                AdminLogger.getInstance().log("Transaction notification failed", LogLevel.LEVEL_ERROR);
            }
        } catch (Exception ex){
            AdminLogger.getInstance().log("Exception " + ex.getMessage(), LogLevel.LEVEL_INFO);
        }
    }

    /**
     * Returns true only when a request to the terminal's transaction status URL answers HTTP 200
     * within timeoutMillis, applied to both the connect and the read phase. Every exception yields
     * false.
     */
    public static boolean healthCheck(CoreTerminal terminal, int timeoutMillis) {
        int responseCode = -1;
        HttpsURLConnection httpsCon = null;
        try {
            URL url = new URL(terminal.getPayconexTransactionStatusUrl());
            URLConnection con = url.openConnection();
            // An http URL gives a connection that is not HttpsURLConnection, so this cast throws
            // and the check returns false.
            httpsCon = (HttpsURLConnection)con;
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            // Null arguments make SSLContext use the default key managers, trust managers and
            // random source, with the protocol fixed at TLSv1.2.
            sc.init(null, null, null);
            httpsCon.setSSLSocketFactory(sc.getSocketFactory());
            httpsCon.setConnectTimeout(timeoutMillis);
            httpsCon.setReadTimeout(timeoutMillis);

            // getResponseCode sends the request and blocks for the status line. It returns -1 when
            // the reply is not valid HTTP, which also yields false.
            responseCode = httpsCon.getResponseCode();
        } catch (Exception e) {
            return false;
        } finally {
            // Disconnects on both the success and the failure path. The catch's return false still
            // runs this block first.
            if (httpsCon != null) {
                httpsCon.disconnect();
            }
        }
        return responseCode == HttpURLConnection.HTTP_OK;
    }

    /**
     * Like every not-supported operation in this class, this throws at once without touching the
     * terminal or the network. The third argument only tags the error context.
     */
    public static CoreBinLookupResponse binLookup(CoreBinLookupRequest binLookupRequest, CoreTerminal terminal) throws CoreException {
        throw new CoreException(CoreError.THIS_CALL_IS_NOT_SUPPORTED_FOR_PAYCONEX_SDK, "Bin lookup request is not supported", ERROR_REFUND);
    }

    public static CoreRefundResponse requestUnreferencedRefund(CoreUnreferencedRefund unreferencedRefund, CoreTerminal terminal) throws CoreException {
        throw new CoreException(CoreError.THIS_CALL_IS_NOT_SUPPORTED_FOR_PAYCONEX_SDK, "Unreferenced refund request is not supported", ERROR_REFUND);
    }

    public static void updateDeviceSettings(CoreSettings coreSettings, CoreTerminal terminal) throws CoreException {
        throw new CoreException(CoreError.THIS_CALL_IS_NOT_SUPPORTED_FOR_PAYCONEX_SDK, "Updated device settings is not supported", ERROR_REFUND);
    }

    public static CoreDccInquiryResponse dccRates(CoreDccInquiry dcc, CoreTerminal terminal) throws CoreException {
        throw new CoreException(CoreError.THIS_CALL_IS_NOT_SUPPORTED_FOR_PAYCONEX_SDK, "DCC rate is not supported", ERROR_REFUND);
    }

    public static CoreSaleResponse capturePreAuth(CorePreAuthCapture corePreAuthCapture, CoreTerminal terminal) throws CoreException {
        throw new CoreException(CoreError.THIS_CALL_IS_NOT_SUPPORTED_FOR_PAYCONEX_SDK, "Capture pre-auth is not supported", ERROR_REFUND);
    }

    public static ArrayList<CoreTransactionSummary> closedBatchTransactions(CoreClosedBatchTransactionsFilter coreClosedBatchTransactionsFilter, CoreTerminal terminal) throws CoreException {
        throw new CoreException(CoreError.THIS_CALL_IS_NOT_SUPPORTED_FOR_PAYCONEX_SDK, "Close batch transactions is not supported", ERROR_REFUND);
    }

    public static CoreClosedBatchesDataResponse closedBatchesSummary(CoreClosedBatchesSummaryFilter coreClosedBatchesSummaryFilter, CoreTerminal terminal) throws CoreException {
        throw new CoreException(CoreError.THIS_CALL_IS_NOT_SUPPORTED_FOR_PAYCONEX_SDK, "Closed batch summary is not supported", ERROR_REFUND);
    }

    // send refund
    public static CoreRefundResponse requestReferencedRefund(CoreRefund refund, CoreTerminal terminal) throws CoreException {
        // Unlike sendSale, no field validation runs here; only the terminal is checked.
        validateTerminal(terminal);
        try {
            String json = ParserUtil.parse(refund, terminal);
            // Uses the same sale URL as sendSale, so only the serialized CoreRefund body tells the
            // two requests apart.
            CoreRefundResponse response = (CoreRefundResponse) ParserUtil.parse(doPost(terminal.getPayconexSaleUrl(), json), new CoreRefundResponse());
            if(response.getCode().equals("A")){
                // The analytics amount is the requested refund amount, not an amount taken from
                // the response.
                notifyAnalytics(terminal, "REFUND", refund.getAmount(), response.getUniqueRef());
            }
            return response;
        } catch (Exception e) {
            processException(e, ERROR_REFUND);
        }
        return null;
    }

    // send reversal
    public static CoreResponse requestReversal(CoreReversal reversal, Boolean isAdjust, CoreTerminal terminal) throws CoreException {
        validateTerminal(terminal);
        try {
            String json = ParserUtil.parse(reversal, terminal);
            // The response is parsed straight into a plain CoreResponse, so no cast is needed.
            CoreResponse response = ParserUtil.parse(doPost(terminal.getPayconexSaleUrl(), json), new CoreResponse());
            if(response.getCode().equals("A")){
                // The amount comes from the response's authorized amount, because the reversal
                // request supplies none here.
                notifyAnalytics(terminal, "REFUND", response.getAuthorizedAmount(), response.getUniqueRef());
            }
            return response;
        } catch (Exception e) {
            processException(e, ERROR_REVERSAL);
        }
        return null;
    }

    // returns CoreSettings object built from fixed default settings
    public static CoreSettings requestSettings(CoreTerminal terminal, PlatformInterface pi)  throws CoreException {
        // Uses the two-argument validateTerminal with true, unlike the one-argument form used
        // elsewhere. No network call is made.
        validateTerminal(terminal, true);
        // Each call parses a new CoreSettings from the fixed JSON, so a caller changing the result
        // does not affect later calls.
        return gson.fromJson(dummyJsonForPayconex, CoreSettings.class);
    }

    public static CoreResponse requestTransaction(CoreTerminal terminal, String uniqueReference, Boolean isOriginalPOSReference) throws CoreException {
        throw new CoreException(CoreError.THIS_CALL_IS_NOT_SUPPORTED_FOR_PAYCONEX_SDK, "Requesting transaction is not supported", ERROR_REPORTING);
    }

    public static ArrayList<CoreTransactionSummary> requestTransactionList(CoreTransactionFilter coreTransactionFilter, CoreTerminal terminal) throws CoreException {
        validateTerminal(terminal);
        try {
            String json = ParserUtil.parse(coreTransactionFilter, terminal);
            // Posts the filter to the reporting URL and hands the raw reply, together with the
            // terminal, to ParserUtil.parseReporting to build the summary list.
            return ParserUtil.parseReporting(doPost(terminal.getPayconexReportingUrl(), json), terminal);
        } catch (Exception e) {
            processException(e, ERROR_REPORTING);
        }
        return null;
    }

    public static CoreCloseBatchResponse closeTransactionsBatch(CoreTerminal terminal) throws CoreException
    {
        throw new CoreException(CoreError.THIS_CALL_IS_NOT_SUPPORTED_FOR_PAYCONEX_SDK, "Close transaction batch request is not supported", ERROR_REPORTING);
    }

    public static boolean updateTerminal(CoreTerminalUpdate terminalUpdate, CoreTerminal terminal) throws CoreException {
        throw new CoreException(CoreError.THIS_CALL_IS_NOT_SUPPORTED_FOR_PAYCONEX_SDK, "Updating terminal is not supported", ERROR_UPDATE);
    }

    public static CoreResponse updateTransaction(CoreUpdate coreUpdate, CoreTerminal terminal, HashMap<String, Object> customParams) throws CoreException {
        throw new CoreException(CoreError.THIS_CALL_IS_NOT_SUPPORTED_FOR_PAYCONEX_SDK, "Updating transaction is not supported", ERROR_UPDATE);
    }

    public static CoreSecureCardResponse requestSecureCard(CoreSecureCard secureCard, CoreTerminal terminal, String transactionType) throws CoreException
    {
        throw new CoreException(CoreError.THIS_CALL_IS_NOT_SUPPORTED_FOR_PAYCONEX_SDK, "Secure cards are not supported", ERROR_SECURE_CARD);
    }

    public static CoreResponse requestBalanceInquiry(CoreBalanceInquiryEbt balanceInquiry, CoreTerminal terminal) throws CoreException {
        throw new CoreException(CoreError.THIS_CALL_IS_NOT_SUPPORTED_FOR_PAYCONEX_SDK, "Balance inquiry is not supported", ERROR_SALE);
    }

    public static CoreTransactionReports requestTransactionReport(CoreTerminal terminal, Date processingDate,
                                                                  String merchantReport, String paymentReport) throws CoreException {
        throw new CoreException(CoreError.THIS_CALL_IS_NOT_SUPPORTED_FOR_PAYCONEX_SDK, "Transaction report is not supported", ERROR_REPORTING);
    }

    // use internet to send a request, returns String reply
    private static String doPost(String urlString, String urlParameters) throws Exception {
        // Sends a form-encoded POST, with isGet and applicationJson both false. Error-status
        // bodies come back here as ordinary text.
        String response = doHttpRequest(urlParameters, urlString, false, false);
        JsonObject jsonObject;
        try {
            // Malformed text throws here and is wrapped in an AdminException whose error_message
            // holds the raw reply. An empty reply instead returns null, which then fails inside
            // processJsonErrors and surfaces to the caller as ERROR_UNKNOWN.
            jsonObject = gson.fromJson(response, JsonObject.class);
        } catch (Exception e) {
            jsonObject = new JsonObject();
            jsonObject.addProperty("error_message", response);
            throw new AdminException(jsonObject);
        }

        // throw if the response carries an error
        processJsonErrors(jsonObject);

        // return the response to parser for processing
        return response;
    }

    // validate the JSON response for errors, if errors put into exception object
    private static JsonObject processJsonErrors(JsonObject jsonObject) throws Exception
    {
        // check for errors, if errors found, put them into the exception object
        if(jsonObject.has("error")) {
            // Throws only when error is true and error_message is present, non-null and not
            // exactly DECLINED. For example, {error:true,error_message:"DECLINED"} passes through
            // so the parser can report the decline, while {error:true,error_message:"Invalid"}
            // throws. An error flag with no message also passes.
            boolean hasError = jsonObject.get("error").getAsBoolean();
            JsonElement element = jsonObject.get("error_message");
            if(element != null && !element.isJsonNull()) {
                String errorMessage = jsonObject.get("error_message").getAsString();
                if(hasError && !errorMessage.equals("DECLINED")) {
                    throw new AdminException(jsonObject);
                }
            }
        }
        return jsonObject;
    }

    // take exception object use it to create exception error
    private static void processException(Exception ex, String errorFrom) throws CoreException
    {
        // Maps an exception to a CoreError and a message, logs both, and throws a CoreException
        // tagged with errorFrom. It never returns normally.
        HashMap<String, Object> errParams = new HashMap<>();

        try {
            // Json Exception
            if(ex instanceof AdminException) {
                AdminException ae = ((AdminException) ex);
                JsonObject jsonObject = ae.getJson();

                // get error code
                CoreError coreError = returnCoreErrorByCode(jsonObject);
                errParams.put("error", coreError);

                // build error message
                String code = returnCode(jsonObject);
                String errorMessage = "";
                if(jsonObject.has("error_message")) {
                    errorMessage = code + jsonObject.get("error_message").getAsString();
                } else {
                    errorMessage = code + "";
                }
                errParams.put("message", errorMessage);
            }

            // Network exception
            else if(ex instanceof IOException) {
                if((ex instanceof SocketTimeoutException)) {
                    errParams.put("error", CoreError.ERROR_TIMEOUT);
                } else {
                    errParams.put("error", CoreError.ERROR_NETWORK);
                }
                errParams.put("message", ex.getMessage());
            }

            // Json exception
            else if(ex instanceof JsonIOException || ex instanceof JsonParseException) {
                errParams.put("error", CoreError.ERROR_JSON);
                errParams.put("message", ex.getMessage());
            }

            // Validation exception
            else if (ex instanceof ValidationException) {
                errParams.put("error", CoreError.VALIDATION_ERROR);
                errParams.put("message", ex.getMessage());
            }

            // Unknown exception
            else {
                errParams.put("error", CoreError.ERROR_UNKNOWN);
                errParams.put("message", ex.getMessage());
            }

            AdminLogger.getInstance().log("Error to send is: " + errParams.get("error") + " message: " + errParams.get("message"), LogLevel.LEVEL_ERROR);

            // This throw is caught by the next clause and rethrown unchanged. The generic clause
            // below only handles failures while building the parameters, such as getAsString on a
            // non-primitive error_message. Those failures become ERROR_UNKNOWN with the message
            // "ERROR_UNKNOWN".
            throw new CoreException((CoreError) errParams.get("error"), (String) errParams.get("message"), errorFrom);
        } catch (CoreException ce) {
            throw ce;
        } catch (Exception e){
            errParams.put("error", CoreError.ERROR_UNKNOWN);
            throw new CoreException(CoreError.ERROR_UNKNOWN, "ERROR_UNKNOWN", errorFrom);
        }
    }

    private static CoreError returnCoreErrorByCode(JsonObject errorObject)
    {
        // Stays ERROR_GENERAL when the object or its error_code is missing, or when no pattern
        // matches. Matching is by substring, in the order listed, so a code text containing a
        // listed digit run anywhere maps to that error, and the earliest match wins.
        CoreError error = CoreError.ERROR_GENERAL;
        if(errorObject != null) {
            if(errorObject.has("error_code")) {
                String code = errorObject.get("error_code").getAsString();

                if (code.contains("20009")) {
                    error = CoreError.INVALID_ACCOUNT_ID;
                } else if (code.contains("30342")) {
                    error = CoreError.DECRYPTION_FAILED_DEVICE_NOT_REGISTERED;
                } else if (code.contains("30002")) {
                    error = CoreError.ERROR_DECLINED;
                } else if (code.contains("20012")) {
                    error = CoreError.ERROR_INVALID_API_KEY;
                }
            }
        }

        return error;
    }

    private static String returnCode(JsonObject errorObject)
    {
        // Returns the code followed by a dash, or an empty string when there is no error_code, so
        // the caller can prefix it to the message directly.
        String returnCode = "";
        if(errorObject != null) {
            if(errorObject.has("error_code")) {
                String code = errorObject.get("error_code").getAsString();
                returnCode = code + "-";
            }
        }
        return returnCode;
    }

    // http request, returns string response
    private static String doHttpRequest(String params, String urlString, boolean isGet, boolean applicationJson) throws Exception
    {
        // The whole request body is written to the log at LEVEL_FULL.
        AdminLogger.getInstance().log("Request to " + urlString + " json is: " + params, LogLevel.LEVEL_FULL);

        URL url = new URL(urlString);
        HttpURLConnection urlConnection;

        // The scheme is chosen only by the "https" prefix. Such URLs get a TLSv1.2 socket factory
        // built with default managers; all others use a plain HttpURLConnection.
        if(urlString.startsWith("https")) {
            HttpsURLConnection httpsCon;
            URLConnection con = url.openConnection();
            httpsCon = (HttpsURLConnection)con;
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, null);
            httpsCon.setSSLSocketFactory(sc.getSocketFactory());
            urlConnection = httpsCon;
            AdminLogger.getInstance().log("Using HTTPS Connection", LogLevel.LEVEL_INFO);
        } else {
            urlConnection = (HttpURLConnection) url.openConnection();
            AdminLogger.getInstance().log("Using HTTP Connection", LogLevel.LEVEL_INFO);
        }

        // JSON requests also send an Accept header; every other request is labelled as
        // form-encoded.
        if(applicationJson){
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
        } else {
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        }

        // Without isGet the method keeps the default. Enabling output below and then calling
        // getOutputStream makes HttpURLConnection send a POST.
        if(isGet){
            urlConnection.setRequestMethod("GET");
        }

        urlConnection.setConnectTimeout(connectionTimeout);
        // The connect timeout comes from the shared connectionTimeout, while the read timeout is
        // fixed at 30 seconds.
        urlConnection.setReadTimeout(30000);

        // A null params means no body, so output stays disabled.
        if(params != null) {
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
        }

        StringBuilder sb = new StringBuilder();

        try {
            if (params != null && !isGet) {
                // Closing the writer flushes its buffered UTF-8 characters into the stream;
                // out.flush alone, called before that, does not send the text.
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(params);
                out.flush();
                writer.close();
                out.close();
            }

            // For GET, getResponseCode issues the request before the body is read.
            if (isGet) {
                urlConnection.getResponseCode();
            }

            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line;

            // Lines are joined with no separator, so the returned text loses its line breaks. The
            // reader uses the platform default charset.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            AdminLogger.getInstance().log("Response from " + urlString + " json is: " + sb.toString(), LogLevel.LEVEL_FULL);

        } catch (SocketTimeoutException e){
            throw new SocketTimeoutException("Socket Timeout");
        } catch (IOException e) {

            InputStream in = urlConnection.getErrorStream();
            if(in == null) {
                throw e;
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                AdminLogger.getInstance().log("Error Response from " + urlString + " json is: " + sb.toString(), LogLevel.LEVEL_ERROR);
            }

        } finally {
            // Runs after either path, including when an exception propagates.
            urlConnection.disconnect();
        }

        return sb.toString();
    }

    public static boolean isPayconexSDK() {
        return true;
    }

    /**
     * Does nothing; this class holds no API key state to clear.
     */
    public static void cleanApiKey() {
    }

    public static void requestDeviceSettings(CoreSettings settings, CoreTerminal terminal, boolean isFullUpdateNeeded) throws CoreException {
        // Uses ERROR_METHOD_NOT_SUPPORTED rather than the not-supported error thrown by the other
        // unavailable operations.
        throw new CoreException(CoreError.ERROR_METHOD_NOT_SUPPORTED, "Method not supported", ERROR_REPORTING);
    }

    /**
     * Returns the serialized request body without sending it. When serialization fails it logs and
     * returns null, so callers must check for null.
     */
    public static String convertToAPIRequest(CoreSale coreSale, CoreTerminal terminal) {
        try {
            return ParserUtil.parse(coreSale, terminal);
        } catch (Exception e) {
            AdminLogger.getInstance().log("Failed to convert " + e.getMessage(), LogLevel.LEVEL_ERROR);
        }
        return null;
    }
}

/*
 * Builds URL-encoded form bodies for sale, refund, reversal and transaction-report requests from
 * core request models and a terminal, and turns the server's JSON replies back into core response
 * models. Each request builder fills a HashMap in the same way: setDefaultFields adds the account
 * fields, the builder adds its own fields, sale, refund and reversal sign with addDigest, and
 * getPostDataString serializes the map. On the way back, parse(String, CoreResponse) reads a flat
 * string map and parseReporting reads a transactions array. Both turn absent or null values into
 * "" through getKeyIfExists or getJsonKeyIfExists, and turn dates through parseDate. The Gson
 * instance and date formatters are static and shared by every call.
 */
package com.elvevo.core.admin.rest;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.elvevo.core.CoreCustomField;
import com.elvevo.core.CoreEmvTag;
import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreReversal;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleEmv;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSaleTrack;
import com.elvevo.core.CoreTerminal;
import com.elvevo.core.CoreTransactionFilter;
import com.elvevo.core.CoreTransactionSummary;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.common.enums.AvsResponseCode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.CvvResponseCode;
import com.elvevo.core.common.enums.DebitAccountType;
import com.elvevo.core.common.enums.InputMethod;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TransactionType;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Converts core request models and server responses to core response models
 */
class ParserUtil {

    private static final String TENDER_TYPE = "CARD";
    /**
     * Values sent as transaction_type by the sale builder: a PRE_AUTH sale goes as AUTHORIZATION
     * and any other sale as SALE.
     */
    private static final String TRANSACTION_TYPE_SALE = "SALE";
    private static final String TRANSACTION_TYPE_AUTHORIZATION = "AUTHORIZATION";

    /**
     * Used only by parse(String, CoreResponse), which reads the whole reply into a Map of strings.
     */
    private static final Gson gson = new Gson();
    /**
     * Formats the report filter's start and end dates as day-level strings, so the time of day in
     * the filter is dropped.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd-MM-yyyy:HH:mm:ss:SSS", Locale.ENGLISH);
    /**
     * Pattern for timestamps in server replies, used by parseDate for both the report and the sale
     * or refund responses.
     */
    private static final SimpleDateFormat SERVER_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    /**
     * Fields common to every request. Callers pass useDigest=true when they will call addDigest
     * afterwards, so the api key then reaches the server only inside the hash.
     */
    private static void setDefaultFields(HashMap<String, String> data, CoreTerminal terminal, boolean useDigest) {
        data.put("account_id", terminal.getTerminalId());
        if (!useDigest) {
            // The api key is sent directly only when the request isn't signed with a digest
            data.put("api_accesskey", terminal.getApiKey());
        }
        data.put("response_format", "JSON");
    }

    /**
     * Sale builder. It adds the plain fields first, then the digest, then the card data for the
     * sale's subtype. The hash covers only terminal id, api key and timestamp, so card fields
     * added after addDigest don't change it.
     */
    static String parse(CoreSale sale, CoreTerminal terminal) throws Exception {
        HashMap<String, String> data = new HashMap<>();

        setDefaultFields(data, terminal, true);

        // getDebitAccountType must not return null, since equals is called on its result. CHECKING
        // and SAVINGS go as DEBIT and every other type goes as CARD.
        if (sale.getDebitAccountType().equals(DebitAccountType.CHECKING)
                || sale.getDebitAccountType().equals(DebitAccountType.SAVINGS)) {
            data.put("tender_type", "DEBIT");
        } else {
            data.put("tender_type", "CARD");
        }

        // PIN fields are sent only when both the KSN and the encrypted block are present. With one
        // of them missing, neither is sent.
        if (sale.getPinBlockKsn() != null && sale.getEncryptedPinBlock() != null) {
            data.put("ksn", sale.getPinBlockKsn());
            data.put("pin", sale.getEncryptedPinBlock());
            AdminLogger.getInstance().log("PIN data here ", LogLevel.LEVEL_INFO);
        }

        // The total string from CoreUtil is parsed by BigDecimal, so a non-numeric value throws
        // NumberFormatException here.
        String amount = CoreUtil.addUpAllAmounts(sale, terminal.getCurrency());

        data.put("transaction_type", sale.getTransactionType() == TransactionType.PRE_AUTH
                ? TRANSACTION_TYPE_AUTHORIZATION : TRANSACTION_TYPE_SALE);
        // Rounds half-even to two places, so "10.005" becomes "10.00" and "10.015" becomes
        // "10.02".
        data.put("transaction_amount", new BigDecimal(amount).setScale(2, RoundingMode.HALF_EVEN).toString());

        // If both a percentage and an amount are set, the amount's result replaces the
        // percentage's because it runs second. If neither is set, "0.00" is sent.
        if (sale.getTip() != null) {
            double flatTipValue = 0.0;
            if (sale.getTip().getPercentage() != null) {
                flatTipValue = CoreUtil.calcTip(sale.getAmount(), sale.getTip().getPercentage(), sale.getTip().getTipType().toString(), terminal.getCurrency());
            }
            if (sale.getTip().getAmount() != null) {
                flatTipValue = CoreUtil.calcTip(sale.getAmount(), sale.getTip().getAmount(), sale.getTip().getTipType().toString(), terminal.getCurrency());
            }
            // BigDecimal is built from the double's exact binary value before rounding, so a tip
            // of 1.005, stored as 1.00499…, is sent as "1.00".
            data.put("restaurant_gratuity", new BigDecimal(flatTipValue).setScale(2, RoundingMode.HALF_EVEN).toString());
        }

        // Custom fields are written under their own names, so one named like a standard key
        // replaces it. The timestamp, hash and card fields put later replace a custom field with
        // the same name.
        if (sale.getCustomFields() != null) {
            for (CoreCustomField customField : sale.getCustomFields()) {
                data.put(customField.getName(), customField.getValue());
            }
        }

        addDigest(data, terminal);

        // Only one card-data branch runs. A sale that is none of these subtypes is sent without
        // card fields.
        if (sale instanceof CoreSaleTrack) {
            doTrackData(sale, data);
        } else if (sale instanceof CoreSaleEmv) {
            doEmv(sale, data);
        } else if (sale instanceof CoreSaleKeyed) {
            doKeyed(sale, data);
        }
        return getPostDataString(data);
    }

    /**
     * Encrypted keyed data goes inside the device XML in card_tracks, and then no clear card
     * number, CVV or name is sent. Otherwise the clear fields are sent. The expiry is put in both
     * cases.
     */
    private static void doKeyed(CoreSale sale, HashMap<String, String> data) {
        CoreSaleKeyed keyedSale = (CoreSaleKeyed) sale;
        data.put("card_expiration", keyedSale.getExpiryDate());

        if (keyedSale.getEncryptedData() != null) {
            String xmlEncryptedData = String.format(
                    "<BBPOS Ver=\"1.0\"><Dvc App=\"BBPOS Android\" AppVer=\"2.8.3\" DvcSN=\"%s\" " +
                            "DvcType=\"%s\" Entry=\"MANUAL\"></Dvc><Card CDataKSN=\"%s\" CEncode=\"2\" " +
                            "EFormat=\"0\" ECData=\"%s\"></Card><Tran TranType=\"CREDIT\"></Tran></BBPOS>",
                    keyedSale.getSerial(), "Wisepad 2", keyedSale.getKsn(),
                    keyedSale.getEncryptedData());
            AdminLogger.getInstance().log("Keyed data XML " + xmlEncryptedData, LogLevel.LEVEL_FULL);
            data.put("card_tracks", xmlEncryptedData);
        } else {
            data.put("card_number", keyedSale.getCardNumber());
            // CVV is optional. It is left out when absent rather than sent as an empty value,
            // since a null would fail encoding.
            if (keyedSale.getCardCvv() != null) {
                data.put("card_verification", keyedSale.getCardCvv());
            }

            if (keyedSale.getCardHolderName() != null) {
                // The name is split at the first space only: "Ann Lee Ray" gives first_name "Ann"
                // and last_name "Lee Ray". A name without a space fills only first_name. A leading
                // space gives an empty first_name.
                int firstSpace = keyedSale.getCardHolderName().indexOf(" ");
                if (firstSpace != -1){
                    data.put("first_name", keyedSale.getCardHolderName().substring(0, firstSpace));
                    data.put("last_name", keyedSale.getCardHolderName().substring(firstSpace).trim());
                } else {
                    data.put("first_name", keyedSale.getCardHolderName());
                }
            }
        }
    }

    private static void doTrackData(CoreSale sale, HashMap<String, String> data) {
        CoreSaleTrack saleTrack = (CoreSaleTrack) sale;
        String serial = saleTrack.getSerial();
        String ksn = saleTrack.getKsn();
        String encryptedTrack2 = saleTrack.getEncryptedTrackData();
        // The entry attribute tells a fallback swipe from a normal swipe. Everything else in the
        // XML is fixed apart from serial, KSN and the encrypted track.
        String entryMode = saleTrack.getFallback() ? "FALLBACK SWIPE" : "SWIPE";
        String xmlString = String.format(
                "<BBPOS Ver=\"1.0\"><Dvc App=\"BBPOS Android\" AppVer=\"2.8.3\" DvcSN=\"%s\" " +
                        "DvcType=\"%s\" Entry=\"%s\"></Dvc><Card CDataKSN=\"%s\" CEncode=\"0\" EFormat=\"0\" ETrk2=\"%s\"></Card>" +
                        "<Tran TranType=\"CREDIT\"></Tran></BBPOS>", serial, "Wisepad 2", entryMode, ksn,
                encryptedTrack2);
        AdminLogger.getInstance().log("Track data XML " + xmlString, LogLevel.LEVEL_FULL);
        data.put("card_tracks", xmlString);
        // Same first-space split as for keyed sales: "Ann Lee Ray" gives "Ann" and "Lee Ray".
        if (saleTrack.getCardHolderName() != null) {
            int firstSpace = saleTrack.getCardHolderName().indexOf(" ");
            if (firstSpace != -1){
                data.put("first_name", saleTrack.getCardHolderName().substring(0, firstSpace));
                data.put("last_name", saleTrack.getCardHolderName().substring(firstSpace).trim());
            } else {
                data.put("first_name", saleTrack.getCardHolderName());
            }

        }
    }

    private static void doEmv(CoreSale sale, HashMap<String, String> data) {
        CoreSaleEmv saleEmv = (CoreSaleEmv) sale;
        String serial = saleEmv.getSerial();
        String ksn = saleEmv.getKsn();
        String encryptedC2 = saleEmv.getEncryptedC2();
        // A TAP input method gives CONTACTLESS, and any other method, or none, gives EMV.
        String entryMode = sale.getTransactionInputMethod() != null &&
                sale.getTransactionInputMethod().equals(CoreTransactionInputMethod.TAP) ? "CONTACTLESS" : "EMV";
        // When contactlessMsr is true, NFC replaces the mode chosen above. The response parser
        // maps an NFC entry_mode back to contactless MSR.
        String xmlString = String.format(
                "<BBPOS Ver=\"1.0\"><Dvc App=\"BBPOS Android\" AppVer=\"2.8.3\" DvcSN=\"%s\" DvcType=\"%s\" Entry=\"%s\"></Dvc><Card CDataKSN=\"%s\" CEncode=\"0\" EFormat=\"0\" ></Card>" +
                        "<ICC ETLV=\"%s\"></ICC><Tran TranType=\"CREDIT\"></Tran></BBPOS>",
                serial, "Wisepad 2", sale.getContactlessMsr() != null && sale.getContactlessMsr() ? "NFC" : entryMode , ksn, encryptedC2);
        AdminLogger.getInstance().log("EMV data XML " + xmlString, LogLevel.LEVEL_FULL);
        data.put("card_tracks", xmlString);
    }

    /**
     * Refund
     */
    static String parse(CoreRefund refund, CoreTerminal terminal) throws Exception {
        HashMap<String, String> data = new HashMap<>();
        setDefaultFields(data, terminal, true);
        data.put("transaction_type", "REFUND");
        // Unlike the sale builder, the amount isn't rounded to two places. It is sent as its own
        // toString.
        data.put("transaction_amount", refund.getAmount().toString());
        // token_id carries the unique reference, which response parsing fills from the server's
        // transaction_id.
        data.put("token_id", refund.getUniqueRef());
        addDigest(data, terminal);
        return getPostDataString(data);
    }

    /**
     * Reversal
     */
    static String parse(CoreReversal reversal, CoreTerminal terminal) throws Exception {
        HashMap<String, String> data = new HashMap<>();
        setDefaultFields(data, terminal, true);
        data.put("transaction_type", "REVERSAL");
        // A reversal sends only the reference and no amount.
        data.put("token_id", reversal.getUniqueRef());
        addDigest(data, terminal);
        return getPostDataString(data);
    }

    static String parse(CoreTransactionFilter filter, CoreTerminal terminal) throws Exception {
        HashMap<String, String> data = new HashMap<>();
        // The report request isn't signed, so the api key is sent in clear by setDefaultFields.
        setDefaultFields(data, terminal, false);
        data.put("tender_type", "ALL");
        // A missing start or end date falls back to the current date. With both missing, the
        // report covers today only.
        Date startDate = filter.getStartDate() == null ? new Date() : filter.getStartDate();
        Date endDate = filter.getEndDate() == null ? new Date() : filter.getEndDate();
        data.put("start_date", DATE_FORMAT.format(startDate));
        data.put("end_date", DATE_FORMAT.format(endDate));
        return getPostDataString(data);
    }

    /**
     * Builds the url-encoded request data string
     */
    private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        // Pairs follow HashMap iteration order, not the order of the puts. The server must
        // therefore not depend on field order.
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            // Each key and value is form-encoded as UTF-8, so "Lee Ray" becomes "Lee+Ray" and "<"
            // in card_tracks becomes "%3C". A null value makes URLEncoder.encode throw, so every
            // put must carry a non-null string.
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * The reply must be a JSON object holding a "transactions" array, and each element must be an
     * object. One summary is built per element, in array order.
     */
    static ArrayList<CoreTransactionSummary> parseReporting(String response, CoreTerminal terminal) throws Exception {
        JsonElement jelement = new JsonParser().parse(response);
        JsonObject jobject = jelement.getAsJsonObject();
        JsonArray transactions = jobject.getAsJsonArray("transactions");
        ArrayList<CoreTransactionSummary> transactionSummaryList = new ArrayList<>();
        JsonObject jsonObject;

        for (JsonElement transaction : transactions) {
            jsonObject = transaction.getAsJsonObject();
            CoreTransactionSummary transactionSummary = new CoreTransactionSummary();
            transactionSummary.setUniqueRef(getJsonKeyIfExists(jsonObject, "transaction_id"));
            // The amount is set only when the key exists. A non-numeric string there throws
            // NumberFormatException and ends the whole report.
            if (jsonObject.has("transaction_amount")) {
                transactionSummary.setAmount(new BigDecimal(jsonObject.get("transaction_amount").getAsString()));
            }
            // Currency comes from the terminal, not the reply, so every summary shares it.
            transactionSummary.setCurrency(terminal.getCurrency().toString());
            transactionSummary.setCardHolderName(getJsonKeyIfExists(jsonObject, "name"));
            transactionSummary.setCardType(getJsonKeyIfExists(jsonObject, "card_brand"));
            transactionSummary.setExpiryDate(getJsonKeyIfExists(jsonObject, "card_expiration"));

            // The order id is filled from the same transaction_id as the unique reference.
            transactionSummary.setOrderId(getJsonKeyIfExists(jsonObject, "transaction_id"));

            transactionSummary.setTransactionDate(getDateIfExists(jsonObject, "authorization_date"));
            transactionSummary.setTransactionStatus(getJsonKeyIfExists(jsonObject, "authorization_msg"));
            transactionSummary.setTransactionType(getJsonKeyIfExists(jsonObject, "transaction_type"));
            // Twelve asterisks plus last4. When last4 is absent, only the twelve asterisks remain.
            transactionSummary.setCardNumber("************" + getJsonKeyIfExists(jsonObject, "last4"));
            transactionSummaryList.add(transactionSummary);
        }

        return transactionSummaryList;
    }

    /**
     * Returns "" for a null object, a missing key or a JSON null. A nested object value makes
     * getAsString throw.
     */
    static String getJsonKeyIfExists(JsonObject jsonObject, String key) {
        if (jsonObject != null && !jsonObject.isJsonNull()) {
            if (jsonObject.has(key)) {
                JsonElement jsonElement = jsonObject.get(key);
                if (jsonElement != null && !jsonElement.isJsonNull()) {
                    return jsonObject.get(key).getAsString();
                }
            }
        }
        return "";
    }

    /**
     * Returns null for null or empty input and for text that doesn't fit the server pattern.
     * parse(String) reads from the start and ignores any text after the pattern.
     */
    static Date parseDate(String dateStr) {
        if (!CoreUtil.isNullOrEmpty(dateStr)) {
            try {
                return SERVER_DATE_TIME_FORMAT.parse(dateStr);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    static Date getDateIfExists(JsonObject jsonObject, String key) {
        // Reports with no authorization_date therefore get a null transaction date, not an
        // exception.
        return parseDate(getJsonKeyIfExists(jsonObject, key));
    }

    static Date getDateIfExists(Map<String, String> jsonObject, String key) {
        // Same null-on-missing rule as the JSON overload, for the flat reply map.
        return parseDate(getKeyIfExists(jsonObject, key));
    }

    static CoreResponse parse(String response, CoreResponse coreResponse) {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        // The body is read as a flat map of strings. A key that is present but mapped to null is
        // returned as "" by getKeyIfExists, the same as a missing key.
        Map<String, String> responseMap = gson.fromJson(response, type);

        coreResponse.setApprovalCode(getKeyIfExists(responseMap, "authorization_code"));

        // The authorized amount is left unset when the key is missing or null. A non-numeric value
        // throws NumberFormatException out of this method.
        if (!getKeyIfExists(responseMap, "transaction_amount").equals(""))
            coreResponse.setAuthorizedAmount(new BigDecimal(getKeyIfExists(responseMap, "transaction_amount")));

        coreResponse.setCurrency(getKeyIfExists(responseMap, "currency"));
        coreResponse.setUniqueRef(getKeyIfExists(responseMap, "transaction_id"));
        // An unrecognised code makes valueOf throw, and that code is left unset. The CVV and AVS
        // codes are parsed independently of each other.
        try {
            if (!getKeyIfExists(responseMap, "cvv2_response").equals("")) {
                coreResponse.setCvvResponseCode(CvvResponseCode.valueOf(getKeyIfExists(responseMap, "cvv2_response")));
            }
        } catch (Exception ignore) {
        }
        try {
            if (!getKeyIfExists(responseMap, "avs_response").equals("")) {
                coreResponse.setAvsResponseCode(AvsResponseCode.valueOf(getKeyIfExists(responseMap, "avs_response")));
            }
        } catch (Exception ignore) {
        }

        coreResponse.setDateTime(getDateIfExists(responseMap, "transaction_timestamp"));
        coreResponse.setDescription(getKeyIfExists(responseMap, "authorization_message"));
        // Gson's string adapter reads a JSON boolean true as "true", so both true and "true" give
        // code A. Any other value, or a missing key, gives D.
        if (responseMap.containsKey("transaction_approved") && "true".equals(responseMap.get("transaction_approved"))) {
            coreResponse.setCode("A");
        } else {
            coreResponse.setCode("D");
        }

        coreResponse.setCardNumber("************" + getKeyIfExists(responseMap, "last4"));
        coreResponse.setCardType(getKeyIfExists(responseMap, "card_brand"));
        // Both parts are joined with a space, so a reply with neither name gives " ", not "".
        coreResponse.setCardHolderName(getKeyIfExists(responseMap, "first_name") + " " + getKeyIfExists(responseMap, "last_name"));
        coreResponse.setExpiryDate(getKeyIfExists(responseMap, "card_expiration"));

        String entryMode = getKeyIfExists(responseMap, "entry_mode");

        // The input method is set only on sale responses. An entry_mode matching none of these
        // cases, compared case-insensitively, leaves it unset.
        if (coreResponse instanceof CoreSaleResponse) {
            CoreSaleResponse coreSaleResponse = (CoreSaleResponse) coreResponse;
            if (entryMode.equalsIgnoreCase("keyed")) {
                coreSaleResponse.setInputMethod(InputMethod.INPUT_METHOD_KEYED);
            } else if (entryMode.equalsIgnoreCase("swiped")) {
                coreSaleResponse.setInputMethod(InputMethod.INPUT_METHOD_MSR_SIGNATURE);
            } else if (entryMode.equalsIgnoreCase("emv")) {
                coreSaleResponse.setInputMethod(InputMethod.INPUT_METHOD_ICC);
                // Only EMV and contactless entries carry EMV tags. parseEmvTags reads the
                // description set above, so that line must run before this one.
                parseEmvTags(coreSaleResponse, getKeyIfExists(responseMap, "emv_tags"));
            } else if (entryMode.equalsIgnoreCase("contactless")) {
                coreSaleResponse.setInputMethod(InputMethod.INPUT_METHOD_CONTACTLESS_ICC);
                parseEmvTags(coreSaleResponse, getKeyIfExists(responseMap, "emv_tags"));
            } else if (entryMode.equalsIgnoreCase("NFC")) {
                coreSaleResponse.setInputMethod(InputMethod.INPUT_METHOD_CONTACTLESS_MSR);
            }
        }


        return coreResponse;
    }

    /**
     * Reads tags from the attributes of the first "icc" element. An empty string is skipped, and
     * any failure, including a missing icc element, leaves the response's tags unset.
     */
    static void parseEmvTags(CoreSaleResponse coreResponse, String emvTagsXml) {
        if (!emvTagsXml.equals("")) {
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Reject DTDs and entity expansion in server-provided XML
                try {
                    dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (Exception ignore) {
                }
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(new InputSource(new StringReader(emvTagsXml)));
                // getElementsByTagName matches names case-sensitively. Without an "icc" element,
                // item(0) is null and the next line throws into the catch below.
                Element root = (Element) doc.getElementsByTagName("icc").item(0);

                NamedNodeMap attributeNodes = root.getAttributes();
                int length = attributeNodes.getLength();
                ArrayList<CoreEmvTag> emvTags = new ArrayList<>();
                Boolean include8A = false;
                for (int i = 0; i < length; i++) {
                    Node item = attributeNodes.item(i);
                    String nodeName = item.getNodeName();
                    String nodeValue = item.getNodeValue();

                    CoreEmvTag coreEmvTag = new CoreEmvTag();
                    // Attribute names become tag hex by dropping underscores and uppercasing, so
                    // "9f_26" becomes "9F26". Tags keep the attribute map's order, not necessarily
                    // document order.
                    coreEmvTag.setHex(nodeName.replace("_", "").toUpperCase());
                    coreEmvTag.setValue(nodeValue);
                    coreEmvTag.setDescription("EMV");
                    emvTags.add(coreEmvTag);
                    if (coreEmvTag.getHex().equals("8A")) {
                        include8A = true;
                    }
                }
                // When the server sent no 8A tag and the description is exactly "INCORRECT PIN", a
                // fixed 8A tag is added. The description can't be null, because getKeyIfExists
                // returns "".
                if (!include8A && coreResponse.getDescription().equals("INCORRECT PIN")) {
                    CoreEmvTag coreEmvTag = new CoreEmvTag();
                    coreEmvTag.setHex("8A");
                    coreEmvTag.setValue("3535");
                    coreEmvTag.setDescription("EMV");
                    emvTags.add(coreEmvTag);
                }
                coreResponse.setEmvTags(emvTags);

            } catch (Exception ignore) {

            }
        }
    }

    // Returns the value for the key, or an empty string if the map doesn't contain it or maps it to null
    static String getKeyIfExists(Map<String, String> jsonObject, String key) {
        if (jsonObject.containsKey(key) && jsonObject.get(key) != null) {
            return jsonObject.get(key);
        } else {
            return "";
        }
    }

    private static void addDigest(HashMap<String, String> data, CoreTerminal terminal) {
        // Seconds since the epoch, truncated to int. Each call takes a new timestamp, so the hash
        // matches only the timestamp sent beside it.
        int timestamp = (int) (new Date().getTime() / 1000);
        data.put("timestamp", Integer.toString(timestamp));
        // The hashed text is "terminalId,apiKey,timestamp", joined with commas in that order.
        data.put("hash", CoreUtil.generateSha256(terminal.getTerminalId() + "," + terminal.getApiKey() + "," + timestamp));
    }


}

package com.elvevo.core;

import com.google.gson.Gson;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.TipType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the terminal, the gateway connector and the device plugins.
 */
public class CoreUtil {

    /**
     * Card ranges the app declares in its resources (customBinRanges), kept for every terminal.
     */
    public static String[] customBinRanges;

    private static final Gson gson = new Gson();
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private static final Pattern FILE_SIZE = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)?)\\s*([KMG]?B)\\s*$", Pattern.CASE_INSENSITIVE);
    private static final String[] FILE_SIZE_UNITS = {"B", "KB", "MB", "GB"};

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Draws a titled two-column table with ASCII borders, e.g. for the SDK information in the log.
     */
    public static String getAsciiTableString(String title, String[][] rows) {
        int keyWidth = 0;
        int valueWidth = 0;
        for (String[] row : rows) {
            keyWidth = Math.max(keyWidth, String.valueOf(row[0]).length());
            valueWidth = Math.max(valueWidth, String.valueOf(row[1]).length());
        }
        // The title spans both columns and their separator.
        int width = Math.max(keyWidth + valueWidth + 3, title.length());
        valueWidth = width - keyWidth - 3;
        String line = "+" + repeat('-', keyWidth + 2) + "+" + repeat('-', valueWidth + 2) + "+\n";
        StringBuilder table = new StringBuilder();
        table.append("+").append(repeat('-', width + 2)).append("+\n");
        table.append("| ").append(pad(title, width)).append(" |\n");
        table.append(line);
        for (String[] row : rows) {
            table.append("| ").append(pad(String.valueOf(row[0]), keyWidth)).append(" | ").append(pad(String.valueOf(row[1]), valueWidth)).append(" |\n");
        }
        table.append(line);
        return table.toString();
    }

    private static String repeat(char c, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(c);
        }
        return builder.toString();
    }

    private static String pad(String value, int width) {
        return value + repeat(' ', width - value.length());
    }

    /**
     * Keeps the last four characters, e.g. "abcdef123" gives "*****f123"; a key of four
     * characters or fewer is masked whole.
     */
    public static String maskApiKey(String apiKey) {
        if (apiKey == null) {
            return null;
        }
        int visible = apiKey.length() > 4 ? 4 : 0;
        return repeat('*', apiKey.length() - visible) + apiKey.substring(apiKey.length() - visible);
    }

    /**
     * Checks what a sale must carry. Every sale needs an amount above zero. Sent for
     * authorisation (isAuth), a sale with card data must also carry what the gateway decrypts or
     * reads: the key serial number of encrypted data, the encrypted track, or a keyed card number
     * with its expiry date.
     */
    public static Validator validateFields(CoreSale sale, boolean isAuth) {
        if (sale == null) {
            return new Validator("sale");
        }
        if (sale.getAmount() == null || sale.getAmount().signum() <= 0) {
            return new Validator("amount");
        }
        if (isAuth) {
            if (sale instanceof CoreSaleTrack) {
                if (isNullOrEmpty(((CoreSaleTrack) sale).getEncryptedTrackData())) {
                    return new Validator("encryptedTrackData");
                }
                if (isNullOrEmpty(((CoreSaleTrack) sale).getKsn())) {
                    return new Validator("ksn");
                }
            } else if (sale instanceof CoreSaleEmv) {
                if (isNullOrEmpty(((CoreSaleEmv) sale).getKsn())) {
                    return new Validator("ksn");
                }
            } else if (sale instanceof CoreSaleKeyed) {
                CoreSaleKeyed keyed = (CoreSaleKeyed) sale;
                if (keyed.getEncryptedData() != null) {
                    if (isNullOrEmpty(keyed.getKsn())) {
                        return new Validator("ksn");
                    }
                } else if (isNullOrEmpty(keyed.getCardNumber())) {
                    return new Validator("cardNumber");
                } else if (isNullOrEmpty(keyed.getExpiryDate())) {
                    return new Validator("expiryDate");
                }
            }
        }
        return new Validator(null);
    }

    /**
     * Result of validateFields: an error names the first missing field.
     */
    public static class Validator {
        private final String missingField;

        Validator(String missingField) {
            this.missingField = missingField;
        }

        public boolean isError() {
            return missingField != null;
        }

        public CoreError getErrorType() {
            return isError() ? CoreError.VALIDATION_ERROR : null;
        }

        public String getMissingField() {
            return missingField;
        }
    }

    /**
     * @return the date of a "yyyy-MM-dd" string, or null if it is not one
     */
    public static Date parseReportDate(String date) {
        if (isNullOrEmpty(date)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        format.setLenient(false);
        try {
            return format.parse(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a size such as "5MB" or "512 kb" as bytes (1 KB = 1024 B).
     */
    public static double parseFileSizeStr(String size) throws Exception {
        Matcher matcher = FILE_SIZE.matcher(size == null ? "" : size);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a file size: " + size);
        }
        String unit = matcher.group(2).toUpperCase(Locale.ENGLISH);
        int power = 0;
        while (!FILE_SIZE_UNITS[power].equals(unit)) {
            power++;
        }
        return Double.parseDouble(matcher.group(1)) * Math.pow(1024, power);
    }

    /**
     * Writes bytes in the largest unit that keeps the number at least 1, e.g. 5242880 gives
     * "5.00 MB".
     */
    public static String bytesToFileSize(long bytes) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < FILE_SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.2f %s", size, FILE_SIZE_UNITS[unit]);
    }

    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
    }

    /**
     * @return the SHA-256 digest of the UTF-8 text, in lower-case hex
     */
    public static String generateSha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The total to charge: the amount and its tip, in the currency's decimals (two without a
     * currency), e.g. 10 with a 15 percent tip gives "11.50".
     */
    public static String addUpAllAmounts(CoreSale sale, Currency currency) {
        BigDecimal total = sale.getAmount();
        CoreTip tip = sale.getTip();
        if (tip != null) {
            // As in the request to the gateway, a fixed amount wins over a percentage.
            BigDecimal value = tip.getAmount() != null ? tip.getAmount() : tip.getPercentage();
            if (value != null) {
                total = total.add(BigDecimal.valueOf(calcTip(sale.getAmount(), value, tip.getTipType().toString(), currency)));
            }
        }
        return total.setScale(currency == null ? 2 : currency.getExponent(), RoundingMode.HALF_EVEN).toPlainString();
    }

    /**
     * The tip as an amount: a PERCENTAGE value is that share of the amount, any other value is the
     * amount itself; rounded half-even to the currency's decimals.
     */
    public static double calcTip(BigDecimal amount, BigDecimal value, String tipType, Currency currency) {
        BigDecimal tip = TipType.PERCENTAGE.toString().equals(tipType) ? amount.multiply(value).divide(HUNDRED) : value;
        return tip.setScale(currency == null ? 2 : currency.getExponent(), RoundingMode.HALF_EVEN).doubleValue();
    }

    public static String decimalToHex(long value) {
        return Long.toHexString(value).toUpperCase(Locale.ENGLISH);
    }

    public static String addLeadingZeros(String value, int length) {
        return repeat('0', length - value.length()) + value;
    }

    /**
     * Each character as two hex digits, e.g. "3.0" gives "332E30".
     */
    public static String convertAsciiToHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * @return the constant of sample's enum with this name, or null if it has none
     */
    public static Object checkIfEnumExists(Enum<?> sample, String name) {
        for (Enum<?> constant : sample.getDeclaringClass().getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }

    /**
     * The sale as a chip sale, carrying the fields it has so far.
     */
    public static CoreSale retrieveEmvFromCoreSale(CoreSale sale) {
        return sale instanceof CoreSaleEmv ? sale : gson.fromJson(gson.toJson(sale), CoreSaleEmv.class);
    }

    public static CoreSale retrieveKeyedFromCoreSale(CoreSale sale) {
        return sale instanceof CoreSaleKeyed ? sale : gson.fromJson(gson.toJson(sale), CoreSaleKeyed.class);
    }

    public static CoreSale retrieveTrackFromCoreSale(CoreSale sale) {
        return sale instanceof CoreSaleTrack ? sale : gson.fromJson(gson.toJson(sale), CoreSaleTrack.class);
    }

    public static BigDecimal parseStringToBigDecimal(String value) {
        return new BigDecimal(value.trim());
    }

    /**
     * The contactless kernel version a card is read with; it is 1.0 for every brand, as for a
     * tapped sale.
     */
    public static String getVersionBasedOnBrand(String cardType) {
        return "1.0";
    }

    /**
     * Turns the gateway's EMV tags into the TLV string the reader takes as the online result. An
     * answer without an authorisation response code (8A) gets "00" (approved) or "05" (declined)
     * from its code. On a tapped card, a response code found in replacements is replaced, and the
     * result asks for a single-tap retry.
     */
    public static TlvResult convertToTLV(CoreSaleResponse response, boolean tapCard, HashMap<String, String> replacements) {
        StringBuilder tlv = new StringBuilder();
        boolean singleTapRetry = false;
        boolean hasResponseCode = false;
        if (response.getEmvTags() != null) {
            for (CoreEmvTag tag : response.getEmvTags()) {
                String value = tag.getValue();
                if ("8A".equals(tag.getHex())) {
                    hasResponseCode = true;
                    if (tapCard && replacements != null && replacements.containsKey(value)) {
                        value = replacements.get(value);
                        singleTapRetry = true;
                    }
                }
                tlv.append(tlvOf(tag.getHex(), value));
            }
        }
        if (!hasResponseCode) {
            tlv.append(tlvOf("8A", "A".equals(response.getCode()) ? "3030" : "3035"));
        }
        return new TlvResult(tlv.toString(), singleTapRetry);
    }

    private static String tlvOf(String tag, String hexValue) {
        int length = hexValue.length() / 2;
        String lengthHex = length < 0x80 ? String.format("%02X", length) : String.format("81%02X", length);
        return tag + lengthHex + hexValue;
    }

    /**
     * The online result for the reader, and whether the cardholder is asked to tap once more.
     */
    public static class TlvResult {
        private final String tlv;
        private final boolean singleTapRetry;

        TlvResult(String tlv, boolean singleTapRetry) {
            this.tlv = tlv;
            this.singleTapRetry = singleTapRetry;
        }

        public String getTlv() {
            return tlv;
        }

        public boolean isSingleTapRetry() {
            return singleTapRetry;
        }
    }
}

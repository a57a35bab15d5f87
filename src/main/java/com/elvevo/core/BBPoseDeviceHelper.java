/*
 * Static helpers that sit between the payment core and a BBPOS card reader controller: they build
 * tag-length-value strings, map currencies to reader display characters, assemble a printer byte
 * stream for a receipt, build the device info map, classify the reader model and show an approve
 * or decline prompt. Device data arrives as maps keyed by strings such as productID, and each
 * decision on it is an exact string comparison. parseDeviceMap and checkSupportedInputMethods both
 * take their answers from getSupportedInputMethods, so changing that list changes both the
 * published map and the validation. generateChecksum relies on stringToByteArray and
 * byteArrayToHexString to turn a CAPK's hex fields into a SHA-1 digest string. Apart from the
 * constant tables, no state is kept, so the calls need no particular order.
 */
package com.elvevo.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.LogLevel;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Package-private and made only of static members, so it is used without creating instances.
 */
class BBPoseDeviceHelper
{
    /**
     * Six device name strings shared across the package; final fixes only the array reference, not
     * its entries.
     */
    static final String[] DEVICE_NAMES = {
            "BBPOS",
            "CH",
            "WP",
            "M",
            "WISEPAD",
            "NOMAD"
    };

    /**
     * Printer command sequences that genReceipt writes whole into its stream, each array
     * unchanged; the field names are the only description of their role.
     */
    private static byte[] INIT = { 0x1B, 0x40 };
    private static byte[] POWER_ON = { 0x1B, 0x3D, 0x01 };
    private static byte[] POWER_OFF = { 0x1B, 0x3D, 0x02 };
    private static byte[] NEW_LINE = { 0x0A };
    private static byte[] ALIGN_LEFT = { 0x1B, 0x61, 0x00 };
    private static byte[] ALIGN_CENTER = { 0x1B, 0x61, 0x01 };
    private static byte[] ALIGN_RIGHT = { 0x1B, 0x61, 0x02 };
    private static byte[] EMPHASIZE_ON = { 0x1B, 0x45, 0x01 };
    private static byte[] EMPHASIZE_OFF = { 0x1B, 0x45, 0x00 };
    private static byte[] FONT_5X8 = { 0x1B, 0x4D, 0x00 };
    private static byte[] FONT_5X12 = { 0x1B, 0x4D, 0x01 };
    private static byte[] FONT_8X12 = { 0x1B, 0x4D, 0x02 };
    private static byte[] FONT_10X18 = { 0x1B, 0x4D, 0x03 };
    private static byte[] FONT_SIZE_0 = { 0x1D, 0x21, 0x00 };
    private static byte[] FONT_SIZE_1 = { 0x1D, 0x21, 0x11 };
    private static byte[] CHAR_SPACING_0 = { 0x1B, 0x20, 0x00 };
    private static byte[] CHAR_SPACING_1 = { 0x1B, 0x20, 0x01 };
    private static byte[] KANJI_FONT_24X24 = { 0x1C, 0x28, 0x41, 0x02, 0x00, 0x30, 0x00 };
    private static byte[] KANJI_FONT_16X16 = { 0x1C, 0x28, 0x41, 0x02, 0x00, 0x30, 0x01 };

    /**
     * Reader product ids as hex-digit strings, matched in displayPrompt by exact, case-sensitive
     * equality with the productID entry of the device info map.
     */
    static String PRODUCT_ID_WISEPAD3S = "5750533332";
    static String PRODUCT_ID_WISEPAD = "5750433230";

    /**
     * Puts one tag-length-value element in front of value: the result is tag, a hex byte count of
     * tlv, tlv itself, then value. For example, value "X", tag "9F02" and tlv "000000001000" (12
     * hex digits, 6 bytes) give "9F0206000000001000X".
     */
    static String appendTLV(String value, String tag, String tlv) {
        // The count is tlv.length() / 2 because tlv holds two hex digits per byte, and an odd
        // length rounds down. Integer.toHexString gives lowercase digits, so 26 bytes become "1a".
        StringBuilder sb = new StringBuilder(Integer.toHexString(tlv.length() / 2));
        // Pads a single-digit count to two, so 6 becomes "06"; counts of 256 bytes or more yield
        // three or more digits and are left as they are, with no multi-byte length form.
        if (sb.length() < 2) {
            sb.insert(0, '0');
        }
        sb.insert(0, tag);
        return sb.append(tlv).append(value).toString();
    }

    /**
     * Asks the platform ConnectivityManager for the active network and returns true only when one
     * exists and reports itself connected.
     */
    static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Turns a Currency into the characters the reader shows next to the amount: most currencies
     * are spelled as their three-letter code, one letter per character, while EUR, GBP and USD use
     * a single symbol. A null currency makes the switch throw NullPointerException.
     */
    static BBDeviceController.CurrencyCharacter[] getCurrencyCharacters(Currency currency) {

        BBDeviceController.CurrencyCharacter[] currencySetting;

        switch (currency) {
            case AED:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.A, BBDeviceController.CurrencyCharacter.E, BBDeviceController.CurrencyCharacter.D};
                break;
            case ANG:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.A, BBDeviceController.CurrencyCharacter.N, BBDeviceController.CurrencyCharacter.G};
                break;
            case ARS:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.A, BBDeviceController.CurrencyCharacter.R, BBDeviceController.CurrencyCharacter.S};
                break;
            case AUD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.A, BBDeviceController.CurrencyCharacter.U, BBDeviceController.CurrencyCharacter.D};
                break;
            case AWG:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.A, BBDeviceController.CurrencyCharacter.W, BBDeviceController.CurrencyCharacter.G};
                break;
            case BBD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.B, BBDeviceController.CurrencyCharacter.B, BBDeviceController.CurrencyCharacter.D};
                break;
            case BDT:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.B, BBDeviceController.CurrencyCharacter.D, BBDeviceController.CurrencyCharacter.T};
                break;
            case BHD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.B, BBDeviceController.CurrencyCharacter.H, BBDeviceController.CurrencyCharacter.D};
                break;
            case BMD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.B, BBDeviceController.CurrencyCharacter.M, BBDeviceController.CurrencyCharacter.D};
                break;
            case BRL:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.B, BBDeviceController.CurrencyCharacter.R, BBDeviceController.CurrencyCharacter.L};
                break;
            case BSD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.B, BBDeviceController.CurrencyCharacter.S, BBDeviceController.CurrencyCharacter.D};
                break;
            case CAD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.C, BBDeviceController.CurrencyCharacter.A, BBDeviceController.CurrencyCharacter.D};
                break;
            case CHF:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.C, BBDeviceController.CurrencyCharacter.H, BBDeviceController.CurrencyCharacter.F};
                break;
            case CNY:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.C, BBDeviceController.CurrencyCharacter.N, BBDeviceController.CurrencyCharacter.Y};
                break;
            case COP:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.C, BBDeviceController.CurrencyCharacter.O, BBDeviceController.CurrencyCharacter.P};
                break;
            case CZK:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.C, BBDeviceController.CurrencyCharacter.Z, BBDeviceController.CurrencyCharacter.K};
                break;
            case DKK:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.D, BBDeviceController.CurrencyCharacter.K, BBDeviceController.CurrencyCharacter.K};
                break;
            case EUR:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.EURO};
                break;
            case GBP:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.POUND};
                break;
            case HKD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.H, BBDeviceController.CurrencyCharacter.K, BBDeviceController.CurrencyCharacter.D};
                break;
            case HUF:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.H, BBDeviceController.CurrencyCharacter.U, BBDeviceController.CurrencyCharacter.F};
                break;
            case ILS:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.I, BBDeviceController.CurrencyCharacter.L, BBDeviceController.CurrencyCharacter.S};
                break;
            case INR:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.I, BBDeviceController.CurrencyCharacter.N, BBDeviceController.CurrencyCharacter.R};
                break;
            case ISK:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.I, BBDeviceController.CurrencyCharacter.S, BBDeviceController.CurrencyCharacter.K};
                break;
            case JMD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.J, BBDeviceController.CurrencyCharacter.M, BBDeviceController.CurrencyCharacter.D};
                break;
            case JPY:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.J, BBDeviceController.CurrencyCharacter.P, BBDeviceController.CurrencyCharacter.Y};
                break;
            case KES:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.K, BBDeviceController.CurrencyCharacter.E, BBDeviceController.CurrencyCharacter.S};
                break;
            case KRW:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.K, BBDeviceController.CurrencyCharacter.R, BBDeviceController.CurrencyCharacter.W};
                break;
            case KWD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.K, BBDeviceController.CurrencyCharacter.W, BBDeviceController.CurrencyCharacter.D};
                break;
            case KYD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.K, BBDeviceController.CurrencyCharacter.Y, BBDeviceController.CurrencyCharacter.D};
                break;
            case LVL:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.L, BBDeviceController.CurrencyCharacter.V, BBDeviceController.CurrencyCharacter.L};
                break;
            case MAD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.M, BBDeviceController.CurrencyCharacter.A, BBDeviceController.CurrencyCharacter.D};
                break;
            case MXN:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.M, BBDeviceController.CurrencyCharacter.X, BBDeviceController.CurrencyCharacter.N};
                break;
            case MYR:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.M, BBDeviceController.CurrencyCharacter.Y, BBDeviceController.CurrencyCharacter.R};
                break;
            case NOK:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.N, BBDeviceController.CurrencyCharacter.O, BBDeviceController.CurrencyCharacter.K};
                break;
            case NZD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.N, BBDeviceController.CurrencyCharacter.Z, BBDeviceController.CurrencyCharacter.D};
                break;
            case OMR:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.O, BBDeviceController.CurrencyCharacter.M, BBDeviceController.CurrencyCharacter.R};
                break;
            case PAB:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.P, BBDeviceController.CurrencyCharacter.A, BBDeviceController.CurrencyCharacter.B};
                break;
            case PLN:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.P, BBDeviceController.CurrencyCharacter.L, BBDeviceController.CurrencyCharacter.N};
                break;
            case QAR:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.Q, BBDeviceController.CurrencyCharacter.A, BBDeviceController.CurrencyCharacter.R};
                break;
            case RON:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.R, BBDeviceController.CurrencyCharacter.O, BBDeviceController.CurrencyCharacter.N};
                break;
            case RUB:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.R, BBDeviceController.CurrencyCharacter.U, BBDeviceController.CurrencyCharacter.B};
                break;
            case SAR:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.S, BBDeviceController.CurrencyCharacter.A, BBDeviceController.CurrencyCharacter.R};
                break;
            case SEK:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.S, BBDeviceController.CurrencyCharacter.E, BBDeviceController.CurrencyCharacter.K};
                break;
            case SGD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.S, BBDeviceController.CurrencyCharacter.G, BBDeviceController.CurrencyCharacter.D};
                break;
            case THB:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.T, BBDeviceController.CurrencyCharacter.H, BBDeviceController.CurrencyCharacter.B};
                break;
            case TRY:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.T, BBDeviceController.CurrencyCharacter.R, BBDeviceController.CurrencyCharacter.Y};
                break;
            case TTD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.T, BBDeviceController.CurrencyCharacter.T, BBDeviceController.CurrencyCharacter.D};
                break;
            case TWD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.T, BBDeviceController.CurrencyCharacter.W, BBDeviceController.CurrencyCharacter.D};
                break;
            case UAH:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.U, BBDeviceController.CurrencyCharacter.A, BBDeviceController.CurrencyCharacter.H};
                break;
            case USD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.DOLLAR};
                break;
            case VEF:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.V, BBDeviceController.CurrencyCharacter.E, BBDeviceController.CurrencyCharacter.F};
                break;
            case XCD:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.X, BBDeviceController.CurrencyCharacter.C, BBDeviceController.CurrencyCharacter.D};
                break;
            case ZAR:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.Z, BBDeviceController.CurrencyCharacter.A, BBDeviceController.CurrencyCharacter.R};
                break;
            // Reached for any Currency constant without a case above, so such a currency displays
            // as the dollar symbol.
            default:
                currencySetting = new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.DOLLAR};
        }

        return currencySetting;
    }

    /**
     * Builds the whole byte stream for one printed receipt in print order: start-up commands, the
     * centered logo, a fixed header, the body text line by line, a copy label, a barcode, a
     * closing label and the power-off command. The bytes are only assembled here, not sent. Any
     * exception, including a null logo or null text, is printed and becomes a null return, so
     * callers must check for null.
     */
    static byte[] genReceipt(Context context, Bitmap logo, String s) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Each setting written into the stream comes before all later text, which is why the
            // header, body and footer blocks below each write again the alignment, font and
            // emphasis they rely on.
            baos.write(INIT);

            baos.write(POWER_ON);

            baos.write(NEW_LINE);

            baos.write(ALIGN_CENTER);

            // The logo is scaled to 384 pixels wide with its aspect ratio kept: a 200 x 100 logo
            // becomes 384 x 192 (384 / 200 * 100, rounded). The scaled bitmap and the value 150 go
            // to the controller's getImageCommand, which returns the printer bytes for the image.
            byte[] img = BBDeviceController.getImageCommand(Bitmap.createScaledBitmap(logo, 384, (int) Math.round(384.0 / logo.getWidth() * logo.getHeight()), false), 150);
            baos.write(img, 0, img.length);
            baos.write(NEW_LINE);
            baos.write(CHAR_SPACING_0);
            baos.write(FONT_SIZE_0);
            baos.write(EMPHASIZE_ON);
            baos.write(FONT_5X12);
            baos.write("Example Payments".getBytes());
            baos.write(NEW_LINE);
            baos.write("1 Example Street".getBytes());
            baos.write(NEW_LINE);
            baos.write(FONT_SIZE_1);
            baos.write(FONT_5X12);
            baos.write("OFFICIAL RECEIPT".getBytes());
            baos.write(NEW_LINE);

            // Splits the body on newlines and strips whitespace around each break, so "Total: 5 \n
            // Card: VISA" gives "Total: 5" and "Card: VISA". Since \s also matches newlines, blank
            // lines vanish entirely, and split drops trailing empty parts; leading spaces on the
            // first line stay.
            List<String> lines = Arrays.asList(s.split("\\s*\n\\s*"));

            for(String l : lines) {
                baos.write(EMPHASIZE_OFF);
                // getBytes encodes each line with the platform default charset.
                baos.write(l.getBytes());
                baos.write(NEW_LINE);
            }

            baos.write(ALIGN_CENTER);
            baos.write(FONT_SIZE_1);
            baos.write(EMPHASIZE_ON);
            baos.write(FONT_8X12);
            baos.write("CARDHOLDER'S COPY".getBytes());
            baos.write(NEW_LINE);
            baos.write(NEW_LINE);
            baos.write(NEW_LINE);
            // The barcode is described by string keys that the controller's getBarcodeCommand
            // reads: the data "EXAMPLEPAY", height "50" and type "128", all passed as strings.
            Hashtable<String, String> barcode = new Hashtable<String, String>();

            barcode.put("barcodeDataString", "EXAMPLEPAY");
            barcode.put("barcodeHeight", "50");
            barcode.put("barcodeType", "128");
            baos.write(BBDeviceController.getBarcodeCommand(barcode));

            baos.write(EMPHASIZE_ON);
            baos.write(FONT_10X18);
            baos.write(NEW_LINE);
            // The same text as the barcode data is printed beneath it in the larger font.
            baos.write("EXAMPLEPAY".getBytes());
            baos.write(NEW_LINE);
            baos.write(NEW_LINE);
            baos.write(NEW_LINE);
            baos.write(NEW_LINE);

            // POWER_OFF ends the stream, matching the POWER_ON written near the start.
            baos.write(POWER_OFF);

            return baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the device info map for a connected reader. The LinkedHashMap keeps insertion order:
     * Bluetooth address and id, connectionType, printSupport, then each entry of data, then
     * supportedInputMethods and terminalCategory last. Because data is copied after the first
     * keys, a data entry with the same key replaces the earlier value.
     */
    static HashMap<String, String> parseDeviceMap(Hashtable<String, String> data, DeviceConnectionType connectionType, String address, String id, BBPosDevice device) {
        HashMap<String, String> result = new LinkedHashMap<>();

        // Any exception, such as a null connectionType or device, stops the filling and the map
        // built so far is returned; with a null connectionType it comes back empty.
        try {
            if (connectionType.equals(DeviceConnectionType.BLUETOOTH)) {
                // Bluetooth keys are added only for Bluetooth connections and only when the value
                // is non-null.
                if (address != null) result.put("bluetoothAddress", address);

                if (id != null) result.put("bluetoothID", id);
            }

            result.put("connectionType", connectionType.toString());

            // printSupport is set to "true" only when productID starts with the prefix below;
            // otherwise the key is absent rather than "false", unless data itself carries a
            // printSupport entry.
            if (data.get("productID") != null && !data.get("productID").isEmpty()) {
                if (data.get("productID").startsWith("57505032")) {
                    result.put("printSupport", "true");
                }
            }

            // Hashtable iteration order is unspecified, so the data entries land in the map in no
            // fixed order among themselves.
            for (Map.Entry<String, String> next : data.entrySet())
                result.put(next.getKey(), next.getValue());

            // Stored as the list's toString text, a bracketed, comma-separated form.
            result.put("supportedInputMethods", getSupportedInputMethods(device).toString());

            // Uses the enum name, and the key is left out when the device reports no category.
            if (device.getTerminalCategory() != null)
                result.put("terminalCategory", device.getTerminalCategory().name());

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Returns a new list on each call, in a fixed order. With delayed auth enabled the only method
     * is SWIPE; otherwise the list holds the three single methods, the three pairs, the combined
     * swipe, insert or tap, and manual PAN entry, eight in all.
     */
    static ArrayList<CoreTransactionInputMethod> getSupportedInputMethods(BBPosDevice device) {
        ArrayList<CoreTransactionInputMethod> supportedInputMethods = new ArrayList<>();
        if (device.isDelayedAuthEnabled()) {
            supportedInputMethods.add(CoreTransactionInputMethod.SWIPE);
            return supportedInputMethods;
        }
        supportedInputMethods.add(CoreTransactionInputMethod.SWIPE);
        supportedInputMethods.add(CoreTransactionInputMethod.INSERT);
        supportedInputMethods.add(CoreTransactionInputMethod.TAP);

        supportedInputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT);
        supportedInputMethods.add(CoreTransactionInputMethod.SWIPE_OR_TAP);
        supportedInputMethods.add(CoreTransactionInputMethod.INSERT_OR_TAP);

        supportedInputMethods.add(CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP);

        supportedInputMethods.add(CoreTransactionInputMethod.MANUAL_PAN_ENTRY);
        return supportedInputMethods;
    }

    /**
     * A null inputMethod means none was chosen and passes, except under delayed auth where it is
     * refused. A non-null method passes only if getSupportedInputMethods lists it, so with delayed
     * auth on, TAP returns false and SWIPE returns true.
     */
    static boolean checkSupportedInputMethods(CoreTransactionInputMethod inputMethod, BBPosDevice device) {
        if (inputMethod == null && device.isDelayedAuthEnabled()) {
            return false;
        } else if (inputMethod == null) {
            return true;
        } else {
            return getSupportedInputMethods(device).contains(inputMethod);
        }
    }

    /**
     * isSupportedNfc is read as three states: "true", "false", or anything else including null. Only
     * the third state looks at the shorter product ids and can return "UNKNOWN"; the first two
     * fall back to BBPOS_WP2 or BBPOS_WP for any unmatched id. Non-Bluetooth connections ignore
     * deviceInfo entirely.
     */
    static String returnDeviceType(DeviceConnectionType connectionType, HashMap<String, String> deviceInfo, String isSupportedNfc) {
        if (connectionType.equals(DeviceConnectionType.BLUETOOTH)) {
            String productId;
            // A missing map or productID key becomes the empty string, which matches no id below,
            // so each Bluetooth branch reaches its fallback.
            if (deviceInfo != null && deviceInfo.containsKey("productID")) {
                productId = deviceInfo.get("productID");
            } else {
                productId = "";
            }

            // In the "true" and "false" states only the ten-digit ids are compared.
            if ("true".equals(isSupportedNfc)) {
                //ChiPod 2x / Wisepad 2
                if (productId.equals("4348423230")) {
                    return "BBPOS_CHP2X";
                } else {
                    return "BBPOS_WP2";
                }
            } else if ("false".equals(isSupportedNfc)) {
                //ChiPod / Wisepad
                if (productId.equals("4348423130")) {
                    return "BBPOS_CHP";
                } else {
                    return "BBPOS_WP";
                }
            } else {
                // This state compares the eight-digit ids instead, so a ten-digit id that the
                // branches above would recognise ends in UNKNOWN here.
                if (productId.equals("43484231")) {
                    return "BBPOS_CHP";
                } else if (productId.equals("43484232")) {
                    return "BBPOS_CHP2X";
                } else if (productId.equals("57504331")) {
                    return "BBPOS_WP";
                } else if (productId.equals("57504332")) {
                    return "BBPOS_WP2";
                } else {
                    // Only this path logs, at error level through AdminLogger, before returning
                    // UNKNOWN.
                    AdminLogger.getInstance().log("BBPosDeviceHelper: returnDeviceType - Could not identify device type, setting it to UNKNOWN", LogLevel.LEVEL_ERROR);
                    return "UNKNOWN";
                }
            }
        } else {
            // Without Bluetooth the result depends only on whether isSupportedNfc is exactly
            // "true".
            if ("true".equals(isSupportedNfc)) {
                //ChiPod 2x
                return "BBPOS_CHP2X";
            } else {
                //ChiPod
                return "BBPOS_CHP";
            }
        }
    }

    /**
     * Fingerprints a CAPK by joining rid, index, modulus and exponent into one hex string,
     * decoding it to bytes and hashing them with SHA-1, which gives 40 uppercase hex digits. If
     * any part is not valid hex, or the joined hex has odd length, the exception is caught and the
     * joined string itself is returned, so the result is not always a 40-digit digest.
     */
    protected static String generateChecksum(CAPK capk) {
        // Field order fixes the digest: the same key fields joined in another order would give a
        // different checksum.
        String data = capk.rid + capk.index + capk.modulus + capk.exponent;
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            byte[] digest = digester.digest(stringToByteArray(data));
            return byteArrayToHexString(digest);
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first; an empty array gives an empty
     * string.
     */
    protected static String byteArrayToHexString(byte[] byteArray) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();

        char[] hexChars = new char[byteArray.length * 2];
        for ( int j = 0; j < byteArray.length; j++ ) {
            // Masking with 0xFF undoes sign extension, so the byte -1 becomes 255 and prints "FF"
            // rather than indexing the table with a negative value.
            int v = byteArray[j] & 0xFF;
            // v >>> 4 selects the high nibble and v & 0x0F the low one, so 0x3C gives '3' then
            // 'C'.
            hexChars[j*2] = hexArray[v >>> 4];
            hexChars[j*2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Decodes a hex string two digits per byte, accepting either case: "1A2b" gives {0x1A, 0x2B}.
     * A character that is not a hex digit throws IllegalArgumentException, and an odd length reads
     * past the end on the last pair and throws StringIndexOutOfBoundsException.
     */
    protected static byte[] stringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            if ((Character.digit(s.charAt(i), 16) == -1)
                    || (Character.digit(s.charAt(i+1), 16) == -1)) {
                throw new IllegalArgumentException();
            }
            // The first digit is the high nibble, shifted left by four and added to the second;
            // the cast keeps the low eight bits, so "FF" stores -1.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * The prompt is shown only for CoreSaleTrack sales on the two product ids below; every other
     * case returns without touching the controller. responseCode must be non-null, and only the
     * exact value "A" counts as approved.
     */
    protected static void displayPrompt(BBDeviceController controller, String responseCode, CoreSale currentSale, HashMap<String, String> deviceInfo) {
        // A missing map or productID becomes the empty string, which matches neither product id,
        // so the method then does nothing.
        String productId;
        if (deviceInfo != null && deviceInfo.containsKey("productID")) {
            productId = deviceInfo.get("productID");
        } else {
            productId = "";
        }

        if (currentSale instanceof CoreSaleTrack) {
            if (productId.equals(PRODUCT_ID_WISEPAD3S) || productId.equals(PRODUCT_ID_WISEPAD)) {
                // Any response code other than exactly "A", including lowercase "a", shows
                // DECLINED.
                String msg =
                        (responseCode.equals("A")) ?
                                "APPROVED" :
                                "DECLINED";

                // Prompt settings go to the controller as a string-keyed Hashtable; timeout and
                // animation are given as strings, while option, icon and tone are controller
                // enums.
                Hashtable<String,Object> dispPrompt = new  Hashtable<String,Object>();

                // The message is sent as the output of CoreUtil.convertAsciiToHex rather than as
                // plain text.
                dispPrompt.put("promptData", CoreUtil.convertAsciiToHex(msg));
                dispPrompt.put("timeout", "3");
                dispPrompt.put("promptAnimation", "0");
                dispPrompt.put("option", BBDeviceController.DisplayPromptOption.DISPLAY_ONLY);
                // Only an approval adds the check-mark icon and success tone; a decline shows the
                // text alone.
                if (responseCode.equals("A")) {
                    dispPrompt.put("promptIcon", BBDeviceController.DisplayPromptIcon.CHECK_MARK);
                    dispPrompt.put("promptTone", BBDeviceController.DisplayPromptTone.SUCCESS_TONE);
                }

                // Called once per qualifying sale; nothing here reads a result back from the
                // controller.
                controller.displayPrompt(dispPrompt);
            }
        }
    }
}

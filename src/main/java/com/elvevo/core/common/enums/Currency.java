/*
 * Each constant carries two values fixed in its declaration, which the constructor stores and the
 * getters return unchanged; nothing here converts amounts or looks up a currency by its numeric
 * code.
 */
package com.elvevo.core.common.enums;

/**
 * ISO 4217 currencies with their numeric code, which the card reader takes as "currencyCode", and
 * their exponent (digits after the decimal point). toString() gives the alphabetic code, e.g. "USD".
 */
public enum Currency {
    AED("784", 2),
    ANG("532", 2),
    ARS("032", 2),
    AUD("036", 2),
    AWG("533", 2),
    BBD("052", 2),
    BDT("050", 2),
    /**
     * Exponent 3 means three decimal places: 1.250 is 1250 minor units, while a two-place currency
     * turns 1.25 into 125.
     */
    BHD("048", 3),
    BMD("060", 2),
    BRL("986", 2),
    BSD("044", 2),
    CAD("124", 2),
    CHF("756", 2),
    CNY("156", 2),
    COP("170", 2),
    CZK("203", 2),
    DKK("208", 2),
    EUR("978", 2),
    GBP("826", 2),
    HKD("344", 2),
    HUF("348", 2),
    ILS("376", 2),
    INR("356", 2),
    /**
     * Exponent 0 means no decimal places, so an amount of 500 stays 500.
     */
    ISK("352", 0),
    JMD("388", 2),
    JPY("392", 0),
    KES("404", 2),
    KRW("410", 0),
    KWD("414", 3),
    KYD("136", 2),
    LVL("428", 2),
    MAD("504", 2),
    MXN("484", 2),
    MYR("458", 2),
    NOK("578", 2),
    NZD("554", 2),
    OMR("512", 3),
    PAB("590", 2),
    PLN("985", 2),
    QAR("634", 2),
    RON("946", 2),
    RUB("643", 2),
    SAR("682", 2),
    SEK("752", 2),
    SGD("702", 2),
    THB("764", 2),
    TRY("949", 2),
    TTD("780", 2),
    TWD("901", 2),
    UAH("980", 2),
    USD("840", 2),
    VEF("937", 2),
    XCD("951", 2),
    ZAR("710", 2);

    /**
     * The code is kept as a String, so leading zeros such as in "032" survive.
     */
    private final String currencyCode;
    private final Integer exponent;

    Currency(String currencyCode, Integer exponent) {
        this.currencyCode = currencyCode;
        this.exponent = exponent;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public Integer getExponent() {
        return exponent;
    }
}

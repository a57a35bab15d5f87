/*
 * Holds one Apple VAS merchant in one of two forms: the raw merchant ID and URL as given to the
 * loyalty builder, or the ID with its SHA value and hex-encoded URL derived at build time.
 * Equality and hashing cover all four fields, which lets the builder drop duplicates through a
 * HashSet.
 */
package com.elvevo.core;

import java.util.Objects;

/**
 * A model class representing an Apple Wallet merchant capable of receiving Value Added Services payloads.
 * <br/><br/>
 *
 */
class CoreAppleVasMerchant {

  private String merchantId;
  private String merchantUrl;
  private String merchantIdSha;
  private String merchantUrlHex;

  /**
   * Raw form; merchantIdSha and merchantUrlHex stay null.
   */
  CoreAppleVasMerchant(String merchantId, String merchantUrl) {
    this.merchantId = merchantId;
    this.merchantUrl = merchantUrl;
  }

  /**
   * Derived form; merchantUrl stays null.
   */
  CoreAppleVasMerchant(String merchantId, String merchantIdSha, String merchantUrlHex) {
    this.merchantId = merchantId;
    this.merchantIdSha = merchantIdSha;
    this.merchantUrlHex = merchantUrlHex;
  }

  public String getMerchantId() {
    return merchantId;
  }

  public String getMerchantUrl() {
    return merchantUrl;
  }

  public String getMerchantIdSha() {
    return merchantIdSha;
  }

  public String getMerchantUrlHex() {
    return merchantUrlHex;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    CoreAppleVasMerchant that = (CoreAppleVasMerchant) o;
    // Objects.equals treats two nulls as equal, so two raw-form merchants match when their ID and
    // URL match.
    return Objects.equals(merchantId, that.merchantId) && Objects
        .equals(merchantUrl, that.merchantUrl) && Objects
        .equals(merchantIdSha, that.merchantIdSha) && Objects
        .equals(merchantUrlHex, that.merchantUrlHex);
  }

  @Override
  public int hashCode() {
    return Objects.hash(merchantId, merchantUrl, merchantIdSha, merchantUrlHex);
  }
}

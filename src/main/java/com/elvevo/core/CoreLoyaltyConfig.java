/*
 * Gathers loyalty settings for Apple VAS, Google Smart Tap and MiFare Classic reading through a
 * Builder, then derives encoded forms in build() before handing them to a private constructor. The
 * Smart Tap collector ID and key version are turned into zero-padded hex strings, and each VAS
 * merchant is turned from its raw ID and URL into a form holding the ID, its SHA value and the
 * hex-encoded URL. The finished object exposes only getters, which return the stored list, array
 * and auth config by reference.
 */
package com.elvevo.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A class for encapsulating Loyalty settings for Apple Wallet, Google Wallet and MiFare cards. Objects are created via the builder.
 * <br/><br/>
 *
 */
public class CoreLoyaltyConfig {

  /**
   * Merchants in derived form; null when none were added.
   */
  private List<CoreAppleVasMerchant> vasMerchants;
  /**
   * Hex strings produced by build(); each is null when its Builder input was never set.
   */
  private String smartTapCollectorIdHex;
  private String smartTapPrivateKey;
  private String smartTapPrivateKeyVersionHex;
  private String vasPrivateKey;
  /**
   * Stored as passed to the Builder; never copied.
   */
  private short[] miFareBlocksToRead;
  private CoreMiFareClassicAuthConfig miFareClassicAuthConfig;

  /**
   * Loyalty config constructor
   */
  private CoreLoyaltyConfig(List<CoreAppleVasMerchant> vasMerchants,
      String vasPrivateKey,
      String smartTapCollectorIdHex,
      String smartTapPrivateKey,
      String smartTapPrivateKeyVersionHex,
      short[] miFareBlocksToRead,
      CoreMiFareClassicAuthConfig miFareClassicAuthConfig) {

    this.vasMerchants = vasMerchants;
    this.smartTapCollectorIdHex = smartTapCollectorIdHex;
    this.smartTapPrivateKey = smartTapPrivateKey;
    this.smartTapPrivateKeyVersionHex = smartTapPrivateKeyVersionHex;
    this.vasPrivateKey = vasPrivateKey;
    this.miFareBlocksToRead = miFareBlocksToRead;
    this.miFareClassicAuthConfig = miFareClassicAuthConfig;
  }

  public String getSmartTapCollectorIdHex() {
    return smartTapCollectorIdHex;
  }

  public String getSmartTapPrivateKey() {
    return smartTapPrivateKey;
  }

  public String getSmartTapPrivateKeyVersionHex() {
    return smartTapPrivateKeyVersionHex;
  }

  public List<CoreAppleVasMerchant> getVasMerchants() {
    return vasMerchants;
  }

  public String getVasPrivateKey() {
    return vasPrivateKey;
  }

  public short[] getMiFareBlocksToRead() {
    return miFareBlocksToRead;
  }

  public CoreMiFareClassicAuthConfig getMiFareClassicAuthConfig() {
    return miFareClassicAuthConfig;
  }

  /**
   * Loyalty Config Builder
   */
  public static class Builder {

    /**
     * Boxed so null means not set; build() only converts values that are non-null.
     */
    private Long googleSmartTapCollectorId;
    private String googleSmartTapPrivateKey;
    private Integer googleSmartTapPrivateKeyVersion;
    private String appleVasPrivateKey;
    private List<CoreAppleVasMerchant> appleVasMerchants;
    private short[] miFareBlocksToRead;
    private CoreMiFareClassicAuthConfig miFareClassicAuthConfig;

    /**
     * Creates the list on first use; 6 is only an initial capacity. Repeated merchants are kept
     * here and removed in build().
     */
    public Builder addAppleVasMerchant(String merchantId, String merchantUrl) {
      if (appleVasMerchants == null) {
        appleVasMerchants = new ArrayList<>(6);
      }
      appleVasMerchants.add(new CoreAppleVasMerchant(merchantId, merchantUrl));
      return this;
    }

    public Builder setGoogleSmartTapCollectorId(long googleSmartTapCollectorId) {
      this.googleSmartTapCollectorId = googleSmartTapCollectorId;
      return this;
    }

    public Builder setGoogleSmartTapPrivateKeyVersion(int googleSmartTapPrivateKeyVersion) {
      this.googleSmartTapPrivateKeyVersion = googleSmartTapPrivateKeyVersion;
      return this;
    }

    public Builder setGoogleSmartTapPrivateKey(String googleSmartTapPrivateKey) {
      this.googleSmartTapPrivateKey = googleSmartTapPrivateKey;
      return this;
    }

    public Builder setAppleVasPrivateKey(String appleVasPrivateKey) {
      this.appleVasPrivateKey = appleVasPrivateKey;
      return this;
    }

    public Builder setMiFareBlocksToRead(short[] blocks) {
      this.miFareBlocksToRead = blocks;
      return this;
    }

    public Builder setMiFareClassicAuthConfig(CoreMiFareClassicAuthConfig config) {
      this.miFareClassicAuthConfig = config;
      return this;
    }

    /**
     * Creates the auth config if none exists, else edits the existing one, including one passed to
     * setMiFareClassicAuthConfig; calling that setter afterwards replaces this global key setting.
     */
    public Builder setMiFareClassicAuthGlobalKeyConfig(CoreMiFareClassicAuthConfig.CoreMiFareClassicKeyMode keyMode,
        String keyValue) {
      if (miFareClassicAuthConfig == null) {
        miFareClassicAuthConfig = new CoreMiFareClassicAuthConfig();
      }
      miFareClassicAuthConfig.setGlobalKeyMode(keyMode);
      miFareClassicAuthConfig.setGlobalKeyValue(keyValue);
      return this;
    }

    /**
     * Each call appends one sector key entry to the same lazily created auth config.
     */
    public Builder addMiFareClassicAuthSectorKeyConfig(CoreMiFareClassicAuthConfig.CoreMiFareClassicKeyMode keyMode,
        String keyValue, short[] blocksToUseKeyFor) {
      if (miFareClassicAuthConfig == null) {
        miFareClassicAuthConfig = new CoreMiFareClassicAuthConfig();
      }
      miFareClassicAuthConfig.addSectorKeyConfig(
          new CoreMiFareClassicAuthConfig.CoreMiFareClassicSectorKeyConfig(keyMode, keyValue, blocksToUseKeyFor));
      return this;
    }

    public CoreLoyaltyConfig build() {
      String smartTapCollectorIdHex = null;
      if (googleSmartTapCollectorId != null) {
        smartTapCollectorIdHex = convertCollectorIdToHex(googleSmartTapCollectorId);
      }

      String googleSmartTapPrivateKeyVersionHex = null;
      if (googleSmartTapPrivateKeyVersion != null) {
        // The version is converted and then padded by addLeadingZeros to 8 characters.
        googleSmartTapPrivateKeyVersionHex = CoreUtil.decimalToHex(
            googleSmartTapPrivateKeyVersion);
        googleSmartTapPrivateKeyVersionHex = CoreUtil
            .addLeadingZeros(googleSmartTapPrivateKeyVersionHex, 8);
      }

      List<CoreAppleVasMerchant> vasMerchants = null;
      // An empty merchant list is treated like no list, leaving vasMerchants null.
      if (appleVasMerchants != null && !appleVasMerchants.isEmpty()) {
        // The HashSet removes merchants equal on all fields, which for raw-form entries means same
        // ID and URL; refilling the Builder's own list reorders it to HashSet iteration order, and
        // a later build() sees the deduplicated list.
        HashSet<CoreAppleVasMerchant> noDups = new HashSet<>(appleVasMerchants);
        this.appleVasMerchants.clear();
        this.appleVasMerchants.addAll(noDups);

        // Derived-form copies carry no raw URL, so getMerchantUrl returns null on merchants read
        // from the config.
        vasMerchants = new ArrayList<>(6);
        for (CoreAppleVasMerchant vasMerchant : this.appleVasMerchants) {
          String vasMerchantIdSha256 = null;
          // A null ID or URL leaves the matching derived field null instead of calling CoreUtil.
          if (vasMerchant.getMerchantId() != null) {
            vasMerchantIdSha256 = CoreUtil.generateSha256(vasMerchant.getMerchantId());
          }

          String vasMerchantUrlHex = null;
          if (vasMerchant.getMerchantUrl() != null) {
            vasMerchantUrlHex = CoreUtil.convertAsciiToHex(vasMerchant.getMerchantUrl());
          }

          vasMerchants.add(new CoreAppleVasMerchant(vasMerchant.getMerchantId(),
              vasMerchantIdSha256, vasMerchantUrlHex));
        }
      }

      return new CoreLoyaltyConfig(vasMerchants,
          this.appleVasPrivateKey,
          smartTapCollectorIdHex,
          this.googleSmartTapPrivateKey,
          googleSmartTapPrivateKeyVersionHex,
          this.miFareBlocksToRead,
          this.miFareClassicAuthConfig);
    }

    public static String convertCollectorIdToHex(Long collectorId) {
      if (collectorId != null) {
        String collectorIdHex = null;

        // Pad the hex string to a whole number of bytes based on the decimal digit count
        int collectorIdStringLen = (int) (Math.log10(collectorId) + 1);
        // For example, 12345678 gives 8 digits from log10, so 4 bytes and an 8-character target;
        // 123 gives 3 digits, 2 bytes and a 4-character target.
        int numBytes = (int) Math.ceil(collectorIdStringLen / 2.0);
        int hexStrLen = numBytes * 2;

        collectorIdHex = CoreUtil.decimalToHex(collectorId);
        collectorIdHex = CoreUtil.addLeadingZeros(collectorIdHex, hexStrLen);

        return collectorIdHex;
      }
      // Null in gives null out; build() only calls this with a non-null ID.
      return null;
    }
  }
}

package com.elvevo.core;

/**
 * An EBT (benefits card) sale.
 */
public class CoreSaleEbt extends CoreSale {
    CoreSaleEbt() {
    }
}

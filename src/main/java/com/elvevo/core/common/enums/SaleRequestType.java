package com.elvevo.core.common.enums;

/**
 * Kind of request a response answers. The gateway of this build does not tell it.
 */
public enum SaleRequestType {

}

package com.elvevo.core.admin.rest;

/**
 * A request refused before it is sent because of its own data.
 */
class ValidationException extends Exception {
}

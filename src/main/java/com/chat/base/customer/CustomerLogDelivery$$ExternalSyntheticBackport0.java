/*
 * Declares an empty final class with no fields or methods.
 */
package com.chat.base.customer;

public final class CustomerLogDelivery$$ExternalSyntheticBackport0 { }

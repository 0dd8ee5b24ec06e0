/*
 * Declares an empty final class with no fields or methods.
 */
package cn.telrenix.im.crystalgift.view;

public final class CrystalExchangeActivity$$ExternalSyntheticBackportWithForwarding0 {}

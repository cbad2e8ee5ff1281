package com.lordatix.sharkerdrug;

/**
 * Declares no members, so it has no behavior of its own.
 */
public final /* synthetic */ class CartProductAdapter$$ExternalSyntheticBackportWithForwarding0 {
}

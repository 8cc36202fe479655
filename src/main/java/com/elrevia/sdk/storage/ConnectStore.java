package com.elrevia.sdk.storage;

/**
 * The SDK's persistent store as the app sees it: the stored cards, the wallet configuration and
 * the BLE configuration parameters.
 */
public interface ConnectStore extends CardStore, WalletConfig, BLEStore
{
}

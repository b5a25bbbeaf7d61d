package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's kit type (crash reporting can't be had here): a kit that does nothing.
 */
public abstract class Kit {
}

package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' API token (the services can't be had here): names an API
 * that a client is built with, and the type of its options.
 */
public final class Api<O> {
}

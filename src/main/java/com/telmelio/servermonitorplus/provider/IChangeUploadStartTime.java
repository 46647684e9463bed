package com.telmelio.servermonitorplus.provider;

/**
 * Listener type for a change of the error upload start time; it declares no method.
 */
public interface IChangeUploadStartTime {
}

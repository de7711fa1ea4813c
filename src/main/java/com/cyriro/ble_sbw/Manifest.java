/*
 * Empty final class with no members.
 */
package com.cyriro.ble_sbw;

public final class Manifest {
}

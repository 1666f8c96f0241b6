/*
 * Empty base class that DLGame extends; it adds no state or behaviour.
 */
package com.evvetor.monsterkingdom.network;

public class DLBase {
}

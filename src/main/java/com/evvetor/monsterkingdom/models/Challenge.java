/*
 * A Zone subtype that adds no fields or behaviour.
 */
package com.evvetor.monsterkingdom.models;

public class Challenge extends Zone
{
}

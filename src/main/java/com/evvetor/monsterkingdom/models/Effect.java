/*
 * Model with no fields beyond the inherited id and raw data.
 */
package com.evvetor.monsterkingdom.models;

public class Effect extends Model
{
}

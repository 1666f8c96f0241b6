// Stands in for the Kiip SDK's Poptart (a reward popup); the stand-in Kiip never makes one.
package me.lorlato.sdk;

public class Poptart {
}

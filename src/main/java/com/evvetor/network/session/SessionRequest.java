/*
 * Session request type declared with no fields or methods.
 */
package com.evvetor.network.session;

public class SessionRequest {
}

// Stands in for Amazon In-App Purchasing v1's GetUserIdResponse (the game reads none of it).
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
}

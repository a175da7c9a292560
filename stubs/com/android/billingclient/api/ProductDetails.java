// Stand-in for Play Billing's ProductDetails (Play Billing needs the Play Store): only held by the app.
package com.android.billingclient.api;

public final class ProductDetails {
}

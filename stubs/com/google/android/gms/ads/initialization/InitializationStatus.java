// Stand-in for the Google Mobile Ads SDK's InitializationStatus: never handed out (MobileAds never reports back).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}

// Stand-in for the Umeng share SDK's service factory (MyApp asks it for its share controller).
package com.umeng.socialize.controller;

public class UMServiceFactory {
    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}

// Stand-in for the WeChat SDK's request base class (PayReq extends it).
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
}

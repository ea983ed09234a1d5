/*
 * Stand-in for the WeChat open SDK's request base (a sign-in service, not available here).
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}

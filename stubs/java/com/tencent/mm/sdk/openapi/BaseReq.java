/*
 * Stand-in for the old WeChat SDK (libammsdk, com.tencent.mm.sdk.openapi), which no registry
 * serves: not the real library. Only the members the app calls. The request base class.
 */
package com.tencent.mm.sdk.openapi;

/**
 * A request sent to WeChat; transaction names it so the answer can be matched to it.
 */
public abstract class BaseReq {
	public String transaction;
}

// Stand-in for the Pangle (穿山甲/CSJ) ad SDK, com.bytedance.sdk.openadsdk, which no registry serves.
// Written from the project's calls, with only the members it uses; no ad service is rebuilt.
package com.bytedance.sdk.openadsdk;

/** One dislike reason. */
public class FilterWord {
}

// Stand-in for the UMeng share SDK's share content; not the real SDK.
package com.umeng.socialize;

import com.umeng.socialize.media.UMImage;

public class ShareContent {
    public String mText;
    public UMImage mMedia;
}

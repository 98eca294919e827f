/* Stand-in for a class of OHealth (com.heytap.health), not rebuilt here: only the members the module
 * looks up (see standin.lsposed.LSPosedHost). A device picture. */
package com.heytap.health.linkage.ui;

public class ImageBean {
    public final boolean is3d;
    private String icon2DUrl = "";

    public ImageBean(boolean is3d) {
        this.is3d = is3d;
    }

    public void setIcon2DUrl(String url) {
        icon2DUrl = url;
    }

    public String getIcon2DUrl() {
        return icon2DUrl;
    }
}

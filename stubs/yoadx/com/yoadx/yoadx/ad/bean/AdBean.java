/*
 * Stand-in for the yoadx ad SDK (an ad service, not rebuilt): a placeholder ad.
 */
package com.yoadx.yoadx.ad.bean;

public class AdBean {

    private final String title;

    public AdBean(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}

/* Stand-in for the UMS app's card config bean (the app can't be had here): what a card is. */
package com.oplus.ums.groupcard.defaultservice.bean;

public class CardConfigInfo {
    private final int type;
    private final int size;
    private final int category;
    private final String packageName;

    public CardConfigInfo(int type, int size, int category, String packageName) {
        this.type = type;
        this.size = size;
        this.category = category;
        this.packageName = packageName;
    }

    public int getType() { return type; }
    public int getSize() { return size; }
    public int getCategory() { return category; }
    public String getPackageName() { return packageName; }
}

/*
 * Holds one settings row as three ints: an id, an image value and a display-name value.
 */
package com.dalmemex.util;

public class SettingList {

    public static class ItemList{

        public int id,itemImg,DisplayName;

        public ItemList(int id,int itemImg,int displayName){
            this.id = id;
            this.itemImg = itemImg;
            this.DisplayName = displayName;
        }
    }
}

package com.dalmemex.util;

public class SettingList {

    /**
     * Holds three int values fixed in the constructor.
     */
    public static class ItemList{

        public int id,itemImg,DisplayName;

        public ItemList(int i,int img,int dpName){
            this.id = i;
            this.itemImg = img;
            this.DisplayName = dpName;
        }
    }
}

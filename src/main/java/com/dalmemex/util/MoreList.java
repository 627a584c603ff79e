/*
 * Mutable holder for an int id, a name string and an int imageView. Note that the constructor
 * takes imageView before name.
 */
package com.dalmemex.util;

public class MoreList {

    private int id;
    private String name;
    private int imageView;

    public MoreList(int id, int imageView, String name){
        this.id = id;
        this.imageView = imageView;
        this.name = name;
    }

    public int getId() {
        return id;
    }



    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImageView() {
        return imageView;
    }

    public void setImageView(int imageView) {
        this.imageView = imageView;
    }
}

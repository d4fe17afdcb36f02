/*
 * Stand-in for android-image-picker's Image (android-image-picker is not served by the registry):
 * a picked image's name and the path of a file that holds it.
 */
package com.esafirm.imagepicker.model;

public class Image {

    private final String name;
    private final String path;

    public Image(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}

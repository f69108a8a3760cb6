/*
 * Holds a volume's numeric id, title and page count, set by the constructor and read through
 * getters.
 */
package com.pritetix.freebookdiscovery.model;


public class Volume  {
    long id;
    String title;
    private int pages;
    public Volume(long id,String title, int pages){
        this.id=id;
        this.title = title;
        this.pages = pages;
    }

    public long getId() {
        return id;
    }

    public int getPages() {
        return pages;
    }

    public String getTitle() {
        return title;
    }
}

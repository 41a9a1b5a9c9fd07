package com.welvotra.dairyqueen.mydq.pagepresenter.tour;

/**
 * Plain holder for one tour page's image, its index and the tour's page count.
 */
public class WelcomeTourPageContent {

    /** The image ID. */
    private int imageId;

    /** The page index. */
    private int pageIndex;

    /** The total number of pages. */
    private int pageCount;

    /**
     * Returns the image ID.
     */
    public int getImageId() {
        return imageId;
    }

    /**
     * Sets the image ID.
     */
    public WelcomeTourPageContent setImageId(int imageId) {
        // Setters return this so calls can be chained.
        this.imageId = imageId;

        return this;
    }

    /**
     * Returns the page index.
     * 
     * @return the page index.
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Sets the page index.
     * 
     * @param pageIndex the page index.
     */
    public WelcomeTourPageContent setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;

        return this;
    }

    /**
     * Returns the total number of pages.
     * 
     * @return the page count.
     */
    public int getPageCount() {
        return pageCount;
    }

    /**
     * Sets the total number of pages.
     * 
     * @param pageCount the page count.
     */
    public WelcomeTourPageContent setPageCount(int pageCount) {
        // The factory fills this from getPageCount(), so it is the same for every page.
        this.pageCount = pageCount;

        return this;
    }

}

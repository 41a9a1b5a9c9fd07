/*
 * Builds the content of each welcome tour page: a drawable picked by index, plus the page index
 * and the total count.
 */
package com.welvotra.dairyqueen.mydq.pagepresenter.tour;

import com.welvotra.dairyqueen.mydq.R;

public class WelcomeTourContentFactory {

    /**
     * Must match the switch cases 0 to 5 below, since the container creates one page per count.
     */
    private static final int PAGE_COUNT = 6;

    /**
     * Total page count.
     * 
     * @return the page count.
     */
    public static int getPageCount() {
        return PAGE_COUNT;
    }

    /**
     * Returns the page content.
     * 
     * @param pageIndex the page index.
     * @return the content.
     */
    public static WelcomeTourPageContent getPageContent(int pageIndex) {
        WelcomeTourPageContent content = new WelcomeTourPageContent();

        // An index outside 0 to 5 matches no case and keeps the default image ID of 0.
        switch (pageIndex) {
            case 0:
                content.setImageId(R.drawable.img_tour_00);
                break;

            case 1:
                content.setImageId(R.drawable.img_tour_02);
                break;

            case 2:
                content.setImageId(R.drawable.img_tour_03);
                break;

            case 3:
                content.setImageId(R.drawable.img_tour_04);
                break;

            case 4:
                content.setImageId(R.drawable.img_tour_05);
                break;

            case 5:
                content.setImageId(R.drawable.img_tour_06);
                break;
        }

        // Index and count are set on every path, including one with no matching image.
        content.setPageIndex(pageIndex);
        content.setPageCount(getPageCount());

        return content;
    }
}

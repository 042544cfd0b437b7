package com.dalrorio.tutorials;

/**
 * Title and link of one online tutorial entry.
 */
class OnlineListContent {
    /**
     * Plain holder. The fields are set here but stay package-visible and mutable.
     */
    String title;
    String url_link;

    OnlineListContent(String title, String url_link) {
        this.title = title;
        this.url_link = url_link;
    }
}

package com.E.L.I.lab.dev3939.andapps101;

/**
 * Passes a finished download for the captured item to showTrackInfo on outer.
 */
final class Podcast38576$15 implements Downloader.DownloadListener {

            final Podcast38576 outer;
            final AudioItem item;

            Podcast38576$15(Podcast38576 outer,
                                final AudioItem item) {
                this.outer = outer;
                this.item = item;
            }

            
            @Override
            public final void onDownloaded(final DownloadResult result) {
                outer.showTrackInfo(item, result);
            }

            @Override
            public final void onDownloadError(final String url, final int respCode) {
                // only response codes -3 and -1 record the URL
                if ((respCode != DownloadResult.ERROR_BAD_RESPONSE) && (respCode != DownloadResult.ERROR_BAD_HTML)) {
                    return;
                }
                // Overwrites any earlier value. Other response codes leave lastBadHtml as it was.
                outer.lastBadHtml = url;
            }

        }

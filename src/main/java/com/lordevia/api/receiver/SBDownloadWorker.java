/*
 * Starts the service's image download for a message only when it carries an image URL.
 */
package com.lordevia.api.receiver;

public class SBDownloadWorker {

    /**
     * Downloads the image off the main thread with the service's own DownloadImageTask, which
     * broadcasts com.lordevia.imagemessage when done. A null or empty url does nothing.
     */
    public static void getImageData(String shortMessage, String longMessage, String imageUrl) {
        // Null is tested first, so isEmpty is never called on null.
        if (null != imageUrl && !imageUrl.isEmpty()) {
            new SBAPIReceiverService.DownloadImageTask(shortMessage, longMessage).execute(imageUrl);
        }
    }
}

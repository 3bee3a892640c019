/*
 * Reloads an ImageView from a fixed URL on a timer. Each handled message reloads the image,
 * keeping the current drawable as placeholder, then calls sleep to queue the next message 10
 * seconds later. stop clears the flag, so the next message ends the loop.
 */
package dk.dalretec.customers.vd.core.content.popups;

import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class ImageRefreshHandler extends Handler {
    private boolean active = true;
    private ImageView imageView;
    private String link;

    public ImageRefreshHandler(ImageView imageView, String link) {
        this.imageView = imageView;
        this.link = link;
    }

    @Override
    public void handleMessage(Message msg) {
        if (active) {
            UrlImageViewHelper.setUrlDrawable(imageView, link, imageView.getDrawable(), 5000);
            sleep(10 * 1000);
        }
    }

    public void sleep(long delayMillis) {
        // Removing pending messages first keeps at most one refresh queued.
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), delayMillis);
    }

    public void stop() {
        active = false;
    }
}

/*
 * Shows the image found at a URI inside a given ImageView.
 */
package mk.ichatme.utls;

import android.widget.ImageView;

public interface ImagesByUrlProjector {
    public void displayImage(String uri, ImageView imageView);
}

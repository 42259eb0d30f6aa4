/*
 * Shows a movie's star rating on five star image views inside a container, using full, half and
 * empty star images.
 */
package com.handmark.express.movies;

import android.view.View;
import android.widget.ImageView;

import com.handmark.mpp.PEX.R;

public class ViewUtils {

  private ViewUtils() {
  }

  /**
   * Full stars come from the integer part, and a half star is drawn where the fraction reaches
   * position i. For example, 3.5 gives three on, one half and one off. Any rating below 1, such as
   * 0.5, hides all five views.
   */
  static void populateStars(ShowbizMovie movie, View container) {
    int[] resids = new int[] {R.id.stars_1, R.id.stars_2, R.id.stars_3, R.id.stars_4, R.id.stars_5};
    float stars = movie.getStars();
    int nStars = (int)stars;
    for (int i=0; i<5; ++i) {
      ImageView iv = (ImageView)container.findViewById(resids[i]);
      if (nStars==0)
        iv.setVisibility(View.INVISIBLE);
      else {
        iv.setVisibility(View.VISIBLE);
        if (nStars>i)
          iv.setImageResource(R.drawable.rate_star_med_on);
        else if (stars>i)
          iv.setImageResource(R.drawable.rate_star_med_half);
        else
          iv.setImageResource(R.drawable.rate_star_med_off);
      }
    }
  }  
}

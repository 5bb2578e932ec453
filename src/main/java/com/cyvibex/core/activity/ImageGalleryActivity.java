/*
 * Shows a swipeable full-screen gallery of images loaded from the URL list in IMAGE_LIST. It opens
 * at the position in SELECTED_IMAGE_INDEX.
 */
package com.cyvibex.core.activity;

import android.app.Activity;
import android.os.Bundle;

import com.cyvibex.core.R;

import java.util.ArrayList;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.GalleryWidget.UrlPagerAdapter;

public class ImageGalleryActivity extends Activity {
    public static final String SELECTED_IMAGE_INDEX = "SELECTED_IMAGE_INDEX";
    public static final String IMAGE_LIST = "IMAGE_LIST";

    private GalleryViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        ArrayList<String> urls = getIntent().getStringArrayListExtra(IMAGE_LIST);
        UrlPagerAdapter pagerAdapter = new UrlPagerAdapter(this, urls);
        mViewPager = (GalleryViewPager) findViewById(R.id.image_gallery);
        // Keeps three pages on each side of the current one, so nearby images stay loaded while
        // swiping.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(pagerAdapter);

        // With no index given, the gallery starts at the first image.
        int pos = getIntent().getIntExtra(SELECTED_IMAGE_INDEX, 0);
        mViewPager.setCurrentItem(pos);
    }

}

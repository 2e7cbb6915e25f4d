/*
 * Fills in a title view and loads the image named in the intent's extras with Glide, showing the
 * app's placeholder until the image arrives.
 */
package com.zalralor.devpackage;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zalralor.app_1977.R;
import com.zalralor.helpers.Utils;

/**
 * Shows one image (extra "thumbnail") under its title (extra "title").
 */
public class PhotoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the findViewById calls below, which find nothing until a layout is
        // set.
        setContentView(R.layout.activity_photo_view);
        ((TextView) findViewById(R.id.photo_title)).setText(getIntent().getStringExtra("title"));
        Glide.with(this).load(getIntent().getStringExtra("thumbnail")).placeholder(Utils.getPlaceholderId())
                .into((ImageView) findViewById(R.id.photo));
    }
}

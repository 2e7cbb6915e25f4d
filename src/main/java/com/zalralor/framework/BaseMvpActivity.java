/*
 * Makes every call to set a content layout also bind the annotated views through ButterKnife,
 * right after the layout is inflated.
 */
package com.zalralor.framework;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * Base of the app's screens: binds the annotated views once the layout is set.
 */
public abstract class BaseMvpActivity<V extends BaseMvpView, P extends BaseMvpPresenter<V>> extends AppCompatActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding comes after super.setContentView so that the views exist; the annotated fields
        // stay unbound until a layout is set.
        ButterKnife.bind(this);
    }
}

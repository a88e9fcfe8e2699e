/*
 * Empty subclass of the support ActionBarActivity that adds no behavior of its own.
 */
package it.quanoto.app.utils;

import android.support.v7.app.ActionBarActivity;

public class BaseActivity extends ActionBarActivity {
}

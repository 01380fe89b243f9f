package com.ralvetec.fakecall.common;

import android.app.Activity;

/**
 * The base of the in-call screens.
 */
public abstract class FakeCallAbstractActivity extends Activity {
}

/*
 * Declares a screen with no behaviour beyond what BaseActionBarActivity provides.
 */
package com.raltetec.exerciseshelper.ui;

public class ActivateActivity extends BaseActionBarActivity {

}

/*
 * Defines an activity whose creation performs only the platform's default setup.
 */
package com.android.inputmethodcommon;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}

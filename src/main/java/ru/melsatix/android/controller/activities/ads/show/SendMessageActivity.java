/*
 * Opens SimpleSendMessageFormFragment as this screen's content through MainActivity's shared
 * onCreate setup.
 */
package ru.melsatix.android.controller.activities.ads.show;

import android.os.Bundle;

import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.controller.fragments.mail.SimpleSendMessageFormFragment;

public class SendMessageActivity extends MainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, new SimpleSendMessageFormFragment(), false);
	}

}

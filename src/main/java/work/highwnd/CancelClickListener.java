/*
 * Closes the input form without a callback, leaving login mode and marking the form dismissed.
 */
package work.highwnd;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

	private InputForm form;

	CancelClickListener(InputForm form) {
		this.form = form;
	}

	@Override
	public final void onClick(View view) {
		InputForm.loginMode = false;
		InputForm.dismissed = true;
		InputForm.instance.finish();
	}
}
